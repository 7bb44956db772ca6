/*
 * Sends the player's log files to the CMS through the XMDS submitLog call and deletes old ones, in
 * a loop meant for its own thread. Each pass of run() takes a lock shared by every LogAgent,
 * flushes pending log lines and hands the files to processFiles(). It then waits on that pass's
 * latch for the server's retry-after time or the collect interval, and wakeUp() and stop() release
 * that wait. processFiles() deletes files past the age cut-off and sends up to a set number of the
 * rest. It deletes each sent file only after its upload returns.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.log.XiboTraceListener
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.xmds.RateLimitException
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class LogAgent {
    @Volatile
    private var forceStop = false
    private val TAG = "LogAgent"
    private var waitLatch = CountDownLatch(1)

    companion object {
        // Kept in the companion object, so every LogAgent instance takes the same lock and only
        // one upload pass runs at a time.
        val locker = Any()
    }

    public fun wakeUp() {
        waitLatch.countDown()
    }

    public fun stop() {
        forceStop = true
        waitLatch.countDown()
    }

    public fun run() {
        LogMessage.info(TAG, "Run", "Thread Started")
        var retryAfterSeconds = 0

        while (true) {
            if (forceStop) break

            synchronized(locker) {
                try {
                    waitLatch = CountDownLatch(1)
                    // Reset each pass, so a rate limit's delay applies only to the wait straight
                    // after it.
                    retryAfterSeconds = 0
                    val hardwareKey = ApplicationSettings.default.hardwareKey

                    LogMessage.audit(TAG, "Run", "Thread Woken and Lock Obtained")

                    // The upload finishes under the lock, so no second upload runs beside it, and a
                    // rate limit it meets sets the wait below.
                    runBlocking {
                        try {
                            val xmds = Xmds()

                            xmds.credentials = null
                            xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=submitLog"
                            xmds.useDefaultCredentials = false

                            processFiles(xmds, hardwareKey, ApplicationSettings.default.logLocation)
                        } catch (e: RateLimitException) {
                            // The server's retry-after time is carried out of the lock and sets
                            // the next wait.
                            retryAfterSeconds = e.retryAfterSeconds
                            LogMessage.info(TAG, "Run", "429 received, waiting for $retryAfterSeconds seconds.")
                        } catch (e: Exception) {
                            // Any other failure counts as an XMDS error. Files not yet sent stay
                            // on disk for the next pass.
                            ApplicationSettings.default.incrementXmdsErrorCount()
                            LogMessage.info(TAG, "Run", "Exception: ${e.message}")
                        }
                    }
                } catch (ex: Exception) {
                    LogMessage.error(TAG, "Run", "Exception: ${ex.message}")
                }
            }

            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) break
            if (retryAfterSeconds > 0) {
                waitLatch.await(retryAfterSeconds.toLong(), TimeUnit.SECONDS)
                // A retry-after wait takes the place of the collect interval for this round only.
                continue
            } else {
                // In seconds. With collectInterval 300 and a factor of 2, the loop waits 600
                // seconds.
                val waitTime = (ApplicationSettings.default.collectInterval * ApplicationSettings.default.xmdsCollectionIntervalFactor()).toLong()
                waitLatch.await(waitTime, TimeUnit.SECONDS)
            }
        }

        LogMessage.info("LogAgent", "Run", "Thread Stopped")
    }

    private suspend fun processFiles(xmds: Xmds, key: String, type: String) {
        // logLocation is the name fragment that picks log files in the library folder. When it is
        // unset, names containing log.xml are used.
        val logType = type.ifEmpty { "log.xml" }
        // What has been logged so far goes to a file first, so that it is sent on this pass.
        XiboTraceListener.flush()
        // Same day-based cut-off as the library sweep. With 30 days, files last modified over
        // 2,592,000,000 ms ago are dropped.
        val testDate = Date(System.currentTimeMillis() - ApplicationSettings.default.libraryAgentInterval * 24 * 60 * 60 * 1000L)
        var filesProcessed = 0

        val directory = File(ApplicationSettings.default.libraryPath)
        // No upload happens if the folder cannot be listed.
        val files = directory.listFiles { file -> file.name.contains(logType) } ?: return

        for (fileInfo in files) {
            val fileLastModified = Date(fileInfo.lastModified())
            // Old files are deleted without being sent and do not count toward maxLogFileUploads.
            if (fileLastModified < testDate) {
                LogMessage.info(TAG, "Run", "Deleting old file: ${fileInfo.name}")
                fileInfo.delete()
            } else if (filesProcessed < ApplicationSettings.default.maxLogFileUploads) {
                val sb = StringBuilder()
                sb.append("<log>")

                // Lines are joined with no separator inside a single log element.
                for (line in fileInfo.readLines()) {
                    sb.append(line)
                }

                sb.append("</log>")

                xmds.submitLog(ApplicationSettings.default.serverKey, key, sb.toString())
                // Deleted only after submitLog returns. If it throws, this file and any not yet
                // reached stay for a later pass.
                fileInfo.delete()

                filesProcessed++
            }
        }
    }
}
