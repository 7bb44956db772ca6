/*
 * Deletes library files that have left the required files list once they pass an age cut-off, and
 * can purge every listed file in one call. run() is meant to loop on its own thread. Each pass
 * makes a fresh latch, sweeps the library folder under a private lock, then waits up to 45 minutes
 * on that latch. wakeUp() ends the wait early. stop() sets the flag and also releases the wait, so
 * the loop ends after the current pass.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.RequiredFiles
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class LibraryAgent {
    /**
     * Volatile, so a stop() from another thread is seen by the loop without taking the lock.
     */
    @Volatile
    private var forceStop = false
    private val TAG = "LibraryAgent"
    private val locker = Any()
    private var waitLatch = CountDownLatch(1)
    /**
     * File names the expiry sweep never deletes, whatever their age or whether they are on the
     * list.
     */
    private val persistentFiles = mutableListOf<String>("cacheManager.xml",
        "requiredFiles.xml",
        "schedule.xml",
        "status.json",
        "hardwarekey",
        "config.xml",
        "id_rsa",
        "pop.db",
        "interrupt.json"
    )

    public fun wakeUp() {
        waitLatch.countDown()
    }

    public fun stop() {
        forceStop = true
        waitLatch.countDown()
    }

    public fun run() {
        LogMessage.info(TAG, "Run", "Thread Started")

        while (true) {
            if (forceStop) break

            synchronized(locker) {
                try {
                    // A new latch each pass, so the wait after this pass needs a new wakeUp() or
                    // stop() to end early.
                    waitLatch = CountDownLatch(1)

                    if (!ApplicationSettings.default.enableExpiredFileDeletion) {
                        LogMessage.audit(TAG, "Run", "Expired File Deletion Disabled")
                        // This leaves only the lock block. The loop still waits its 45 minutes and
                        // reads the setting again on the next pass.
                        return@synchronized
                    }

                    // The cut-off is in days. With libraryAgentInterval 30, 30 × 86,400 × 1000 =
                    // 2,592,000,000 ms, so only files last modified more than 30 days ago qualify.
                    val testDate = Date(System.currentTimeMillis() - ApplicationSettings.default.libraryAgentInterval * 24 * 60 * 60 * 1000L)
                    val requiredFiles = RequiredFiles.loadFromDisk()

                    LogMessage.audit(TAG, "Run", "Number of required files = " + requiredFiles.requiredFileList.size)

                    val libraryPath = ApplicationSettings.default.libraryPath
                    val files = File(libraryPath).listFiles()

                    if (files != null) {
                        for (fileInfo in files) {
                            if (persistentFiles.contains(fileInfo.name)) continue
                            if (fileInfo.name.contains(ApplicationSettings.default.logLocation)) continue

                            try {
                                // Throws when the file is not in the required files list
                                requiredFiles.getRequiredFile(fileInfo.name)
                            } catch (e: Exception) {
                                if (fileInfo.lastModified() < testDate.time) {
                                    LogMessage.info(TAG, "Run", "Deleting old file: " + fileInfo.name)
                                    fileInfo.delete()

                                    val fileType = fileInfo.extension.lowercase()
                                    // The extension is read from the name, so it still works after
                                    // the delete. For example, deleting clip.htz also removes its
                                    // folder package_clip.
                                    if (fileType == "htz") {
                                        val htzPackage = "package_" + fileInfo.name.removeSuffix("." + fileInfo.extension)
                                        val pathToPackageFolder = File(libraryPath, htzPackage)
                                        if (pathToPackageFolder.exists()) {
                                            pathToPackageFolder.deleteRecursively()
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // An error ends only this pass's sweep. The loop still waits and tries again
                    // later.
                    LogMessage.error(TAG, "Run", "Exception in Run: ${ex.message}")
                }
            }

            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) break
            // Waits 2,700 seconds unless wakeUp() or stop() counts the latch down first.
            waitLatch.await(45 * 60L, TimeUnit.SECONDS)
        }

        LogMessage.info(TAG, "Run", "Thread Stopped")
    }

    /**
     * Deletes every file named on the saved required files list and drops its cache entry. A
     * failure on one item is logged at trace level and the rest still go.
     */
    public fun purgeAll() {
        try {
            val requiredFiles = RequiredFiles.loadFromDisk()

            for (requiredFile in requiredFiles.requiredFileList) {
                try {
                    val file = File(ApplicationSettings.default.libraryPath, requiredFile.saveAs)
                    file.delete()

                    CacheManager.getInstance().remove(requiredFile.saveAs)
                } catch (ex: Exception) {
                    LogMessage.trace(TAG, "PurgeAll", "Unable to process purge item: ${ex.message}")
                }
            }
        } catch (ex: Exception) {
            LogMessage.error(TAG, "PurgeAll", "Exception: ${ex.message}")
        }
    }
}
