/*
 * Keeps the player's schedule and media in step with the CMS through a loop meant for its own
 * thread. Each pass fetches the schedule, and inside the download window it also fetches the
 * required files list and starts one FileAgent thread per file still needed. Both fetches run
 * under one lock shared by every instance, and each stores a CRC of its response so later passes
 * can skip work that is not required. FileAgent callbacks report progress and completion through
 * fileAgent_OnPartComplete and fileAgent_OnComplete, which update status, write the cache and
 * signal the listeners. Files that DataAgent announces enter through onNewRequiredFile and each
 * gets its own download thread.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.Hashes
import com.solvenor.digitalsignageplayer.logic.RequiredFile
import com.solvenor.digitalsignageplayer.logic.RequiredFiles
import com.solvenor.digitalsignageplayer.logic.ScheduleManager
import com.solvenor.digitalsignageplayer.util.Crc32
import com.solvenor.digitalsignageplayer.xmds.RateLimitException
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class ScheduleAndFilesAgent(private val dataAgent: DataAgent) {
    /**
     * Checked at the top of the loop and before its wait, so a stop during a collect takes effect
     * after it ends; stop() also releases the current wait.
     */
    @Volatile
    private var forceStop = false
    /**
     * CRC of the last schedule response, as text. It is compared with xmdsCheckSchedule to decide
     * whether to fetch again.
     */
    private var lastCheckSchedule: String? = null
    /**
     * CRC of the last required files response, compared with xmdsCheckRf in the same way.
     */
    private var lastCheckRf: String? = null
    private var waitLatch = CountDownLatch(1)

    /**
     * When set, its refreshSchedule flag is raised after a changed schedule is written to disk.
     */
    var currentScheduleManager: ScheduleManager? = null

    var onCompleteListener: OnCompleteListener? = null
    var onFullyProvisionedListener: OnFullyProvisionedListener? = null

    /**
     * Replaced by a new object on each required files fetch. FileAgents keep the object they were
     * built with, while the callbacks read the current one.
     */
    private var requiredFiles = RequiredFiles()

    /**
     * Path given to ScheduleManager for reading and writing the schedule XML.
     */
    var scheduleLocation: String = ""

    /**
     * Handed to every FileAgent this agent builds.
     */
    private val fileDownloadLimit: Semaphore
    var hardwareKey: String = ""


    init {
        // A setting of zero or less falls back to one permit. Fairness grants permits to waiting
        // threads in arrival order.
        fileDownloadLimit = Semaphore(
            if (ApplicationSettings.default.maxConcurrentDownloads <= 0) 1
            else ApplicationSettings.default.maxConcurrentDownloads,
            true
        )

        // Files that DataAgent reports as needed are routed into onNewRequiredFile, which starts
        // their download outside the main loop.
        dataAgent.onNewHttpRequiredFileListener = object : DataAgent.OnNewHttpRequiredFileListener {
            override fun onNewHttpRequiredFile(
                mediaId: Int,
                fileSize: Double,
                md5: String,
                saveAs: String,
                path: String
            ) {
                onNewRequiredFile(mediaId, fileSize, md5, saveAs, path)
            }
        }
    }

    fun wakeUp() {
        // If the latch was already released, a fresh one is made first so the countdown below has
        // one to release. The run loop replaces it with its own at the start of the next pass.
        if (waitLatch.count == 0L)
            waitLatch = CountDownLatch(1)

        waitLatch.countDown()
    }

    fun stop() {
        forceStop = true
        waitLatch.countDown()
    }

    /**
     * This check and shouldCheckRf() both return true when no response has been hashed yet or when
     * the stored hash differs from the setting's current value.
     */
    private fun shouldCheckSchedule(): Boolean {
        return lastCheckSchedule.isNullOrEmpty() || lastCheckSchedule != ApplicationSettings.default.xmdsCheckSchedule
    }

    private fun shouldCheckRf(): Boolean {
        return lastCheckRf.isNullOrEmpty() || lastCheckRf != ApplicationSettings.default.xmdsCheckRf
    }

    fun run() {
        val methodName = "Run"

        LogMessage.info(TAG, methodName, "Thread Started")

        while (true) {
            if (forceStop) {
                LogMessage.info(TAG, methodName, "Thread Stopped")
                return
            }

            var rateLimitDelay = 0
            // Made before the lock is taken. A wakeUp() that arrives during the pass therefore
            // makes the coming wait end at once.
            waitLatch = CountDownLatch(1)

            synchronized(locker) {
                // The schedule is fetched each pass, inside or outside the download window.
                // scheduleAgent() handles its own errors.
                scheduleAgent()

                // Outside the window only the schedule is fetched, and the status shows the
                // window's start and end times.
                if (ApplicationSettings.default.inDownloadWindow) {
                    try {
                        val filesDownloading = requiredFiles.filesDownloading
                        // A collect is skipped while any file is still downloading, so the list
                        // those downloads update is not replaced in the meantime.
                        if (filesDownloading > 0) {
                            LogMessage.audit(TAG, methodName, "Currently downloading files, skipping collect")

                            ClientInfo.instance.requiredFilesStatus = "Waiting: $filesDownloading Active Downloads"
                        } else if ((requiredFiles.filesMissing <= 0) && (shouldCheckRf().not())) {
                            LogMessage.audit(TAG, methodName, "No files to download, skipping collect")

                            ClientInfo.instance.requiredFilesStatus = "Sleeping: last check was not required."
                        } else {
                            LogMessage.audit(TAG, methodName, "Checking Required Files")
                            ClientInfo.instance.requiredFilesStatus = "Running: Requesting connection to CMS"

                            runBlocking {
                                val xmds = Xmds()
                                xmds.credentials = null
                                xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=requiredFiles"
                                xmds.useDefaultCredentials = false

                                LogMessage.audit(TAG, methodName, "Requesting required files from XMDS")
                                val requiredFilesString = xmds.requiredFiles(ApplicationSettings.default.serverKey, hardwareKey)
                                LogMessage.audit(TAG, methodName, "Required files XML received from XMDS: $requiredFilesString")

                                ApplicationSettings.default.xmdsLastConnection = Date()

                                ClientInfo.instance.requiredFilesStatus = "Running: Data received from CMS"

                                // Stored before parsing, so a response that then fails to parse
                                // has still been hashed.
                                lastCheckRf = Crc32.compute(requiredFilesString.toByteArray(Charsets.UTF_8)).toString()

                                val dbFactory = DocumentBuilderFactory.newInstance()
                                // Refuse external entities in the CMS response where the parser supports it
                                try {
                                    // If the parser rejects either feature, the empty catch leaves
                                    // that feature at its default and parsing goes ahead.
                                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                                } catch (_: ParserConfigurationException) {
                                }
                                val dBuilder = dbFactory.newDocumentBuilder()

                                val newRequiredFiles: Document = dBuilder.parse(requiredFilesString.byteInputStream(Charsets.UTF_8))

                                // Clear the cache and data
                                CacheManager.instance.clearLayoutCodes()
                                // Layout codes and widget data are cleared before the new list
                                // takes over. Widgets are added back from it in the loop below.
                                dataAgent.clear()

                                requiredFiles = RequiredFiles()
                                requiredFiles.requiredFilesXml = newRequiredFiles

                                LogMessage.audit(TAG, methodName, "Required files XML loaded successfully")

                                try {
                                    LogMessage.audit(TAG, methodName, "Handling purge list")
                                    // Purge errors are only logged, so the downloads below still
                                    // start.
                                    handlePurgeList(newRequiredFiles)
                                } catch (ex: Exception) {
                                    LogMessage.error(TAG, methodName, "Exception handling purge list: ${ex.message}")
                                }

                                val filesToDownload = ArrayList<Thread>()

                                // A value of -1 turns the free space check off. Otherwise each
                                // queued file's size is taken off this running total.
                                var freeSpace = ClientInfo.instance.getDriveFreeSpace()

                                for (rf in requiredFiles.requiredFileList) {
                                    if (rf.isComplete)
                                        continue

                                    // Widget data gets no FileAgent. It is handed to DataAgent
                                    // with its update interval instead.
                                    if (rf.isWidgetData()) {
                                        dataAgent.addWidget(rf.id, rf.updateInterval)
                                        continue
                                    }

                                    // With 100 MB free and missing files of 60 MB and 50 MB, the
                                    // first is queued leaving 40 MB, and the second is skipped
                                    // with an error.
                                    if (freeSpace != -1L && rf.size > freeSpace.toDouble()) {
                                        LogMessage.error(TAG, methodName, "Not enough free space on disk")
                                        continue
                                    } else if (freeSpace != -1L)
                                        freeSpace -= rf.size.toLong()

                                    // Each FileAgent gets the shared semaphore and this agent's
                                    // hardware key, and reports back through the two callbacks.
                                    val fileAgent = FileAgent(requiredFiles, rf).apply {
                                        fileDownloadLimit = this@ScheduleAndFilesAgent.fileDownloadLimit
                                        hardwareKey = this@ScheduleAndFilesAgent.hardwareKey

                                        onCompleteListener = object : FileAgent.OnCompleteListener {
                                            override fun onComplete(fileId: Int, fileType: String) {
                                                fileAgent_OnComplete(fileId, fileType)
                                            }
                                        }

                                        onPartCompleteListener = object : FileAgent.OnPartCompleteListener {
                                            override fun onPartComplete(fileId: Int) {
                                                fileAgent_OnPartComplete(fileId)
                                            }
                                        }
                                    }

                                    filesToDownload += Thread(
                                        Runnable { fileAgent.run() },
                                        "FileAgent_" + rf.fileType + "_Id_" + rf.id
                                    )
                                }

                                // All threads start after the loop has decided which files fit in
                                // the free space.
                                filesToDownload.forEach { it.start() }

                                // The list and the cache are written to disk after the threads
                                // start.
                                requiredFiles.writeRequiredFiles()

                                CacheManager.instance.writeCacheManager()

                                // When no thread started, nothing is left to fetch, so the fully
                                // provisioned listener is signalled at once.
                                if (filesToDownload.isEmpty()) {
                                    ClientInfo.instance.requiredFilesStatus = "Sleeping (inside download window)"
                                    onFullyProvisionedListener?.onFullyProvisioned()
                                } else
                                    ClientInfo.instance.requiredFilesStatus = "${filesToDownload.size} files to download"

                                ClientInfo.instance.updateRequiredFiles(requiredFilesString())
                            }
                        }
                    } catch (rateLimit: RateLimitException) {
                        // Retry on 429 Too Many Requests.
                        rateLimitDelay = rateLimit.retryAfterSeconds
                        // The delay sets only the next wait. rateLimitDelay is declared inside the
                        // loop, so it is back to zero on the following pass.
                        LogMessage.info(TAG, methodName, "429 received, waiting for $rateLimitDelay seconds.")
                    } catch (ex: Exception) {
                        // Network failures count as XMDS errors and are logged at info level. Any
                        // other failure is logged as an error. Both show in the status.
                        if ((ex is SocketException) || (ex is UnknownHostException)) {
                            ApplicationSettings.default.incrementXmdsErrorCount()
                            LogMessage.info(TAG, methodName, "WebException in Run: ${ex.message}")

                            ClientInfo.instance.requiredFilesStatus = "Error: ${ex.message}"
                        } else {
                            LogMessage.error(TAG, methodName, "Exception in Run: ${ex.message}")

                            ClientInfo.instance.requiredFilesStatus = "Error: ${ex.message}"
                        }
                    }
                } else
                    ClientInfo.instance.requiredFilesStatus = "Outside Download Window ${ApplicationSettings.default.downloadStartWindowTime} - ${ApplicationSettings.default.downloadEndWindowTime}"
            }

            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) {
                LogMessage.info(TAG, methodName, "Thread Stopped")
                return
            }
            // Wait for the specified time and then check again
            if (rateLimitDelay > 0) {
                // Waits the server's retry-after time in seconds, unless wakeUp() or stop()
                // releases the latch first.
                waitLatch.await(rateLimitDelay.toLong(), TimeUnit.SECONDS)
            } else {

                LogMessage.audit(TAG, methodName, "Sleeping until next collection interval")
                // In milliseconds. A collectInterval of 300 with a factor of 2 gives 300 × 2 ×
                // 1000 = 600,000 ms.
                val waitTime = (ApplicationSettings.default.collectInterval *
                        ApplicationSettings.default.xmdsCollectionIntervalFactor() *
                        1000).toLong()

                LogMessage.audit(
                    TAG,
                    methodName,
                    "ApplicationSettings.default.collectInterval: ${ApplicationSettings.default.collectInterval}"
                )
                LogMessage.audit(
                    TAG,
                    methodName,
                    "ApplicationSettings.default.xmdsCollectionIntervalFactor: ${ApplicationSettings.default.xmdsCollectionIntervalFactor()}"
                )
                LogMessage.audit(TAG, methodName, "Waiting for $waitTime milliseconds")

                waitLatch.await(waitTime, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Builds one status line per non-widget file, showing progress to one decimal place. Complete
     * files show 100.
     */
    private fun requiredFilesString(): String {
        var rfString = ""

        for (rf in requiredFiles.requiredFileList) {
            if (rf.fileType == "widget") continue

            var percentComplete: Any =
                Math.round(rf.chunkOffset / rf.size * 100 * 10) / 10.0
            if (rf.isComplete) percentComplete = 100

            rfString += "${rf.fileType}: ${rf.saveAs}. ($percentComplete%)" + "\n"
        }
        return rfString
    }

    /**
     * Called from FileAgent threads as parts arrive. It only refreshes the progress text.
     */
    internal fun fileAgent_OnPartComplete(fileId: Int) {
        ClientInfo.instance.updateRequiredFiles(requiredFilesString())
    }

    /**
     * Runs on the thread of the FileAgent that finished, and looks the file up in the current
     * list.
     */
    internal fun fileAgent_OnComplete(fileId: Int, fileType: String) {
        val methodName = "fileAgent_OnComplete"
        LogMessage.trace(TAG, methodName, "FileId finished downloading $fileId")

        val rf = requiredFiles.getRequiredFile(fileId, fileType)

        // The last download to finish reports the inventory and signals the fully provisioned
        // listener.
        if (requiredFiles.filesDownloading == 0) {
            ClientInfo.instance.requiredFilesStatus = "Sleeping"

            requiredFiles.reportInventory()

            onFullyProvisionedListener?.onFullyProvisioned()

        } else
            ClientInfo.instance.requiredFilesStatus = "${requiredFiles.filesDownloading} files to download"

        ClientInfo.instance.updateRequiredFiles(requiredFilesString())

        CacheManager.instance.writeCacheManager()

        // Only layouts go on to the listener, by their saveAs name, after being taken off the
        // unsafe layout list.
        if (rf.fileType == "layout") {
            CacheManager.instance.removeUnsafeLayout(rf.id)

            onCompleteListener?.onComplete(rf.saveAs)
        }
    }

    /**
     * Called through DataAgent's listener. A media id already on the list is ignored.
     */
    private fun onNewRequiredFile(
        mediaId: Int,
        fileSize: Double,
        md5: String,
        saveAs: String,
        path: String
    ) {
        val methodName = "onNewRequiredFile"

        try {
            // A normal return means the id is already known. An exception means it is new, and the
            // code falls through.
            requiredFiles.getRequiredFile(mediaId, "media")

            LogMessage.trace(
                TAG,
                methodName,
                "New Required file for mediaId $mediaId already exists"
            )
            return
        } catch (_: Exception) {
        }

        LogMessage.trace(TAG, methodName, "New Required file for mediaId $mediaId")

        val rf = RequiredFile()
        rf.fileType = "media"
        rf.id = mediaId
        rf.size = fileSize
        rf.md5 = md5
        rf.saveAs = saveAs
        rf.path = path
        rf.isHttp = true
        rf.isDownloading = false
        rf.isComplete = false
        rf.lastChecked = Date()
        rf.chunkOffset = 0.0
        rf.chunkSize = RequiredFiles.CHUNK_SIZE

        // The file is added to the list first. If that leaves it marked complete, no download
        // starts.
        requiredFiles.assessAndAddRequiredFile(rf)

        if (rf.isComplete) {
            LogMessage.trace(TAG, methodName, "File already downloaded")
            return
        }

        // Only this one file's size is checked against free space, and -1 skips the check.
        val freeSpace = ClientInfo.instance.getDriveFreeSpace()
        if (freeSpace != -1L && rf.size > freeSpace.toDouble()) {
            LogMessage.error(TAG, methodName, "Not enough free space on disk")
            return
        }

        val fileAgent = FileAgent(requiredFiles, rf).apply {
            fileDownloadLimit = this@ScheduleAndFilesAgent.fileDownloadLimit
            hardwareKey = this@ScheduleAndFilesAgent.hardwareKey

            onCompleteListener = object : FileAgent.OnCompleteListener {
                override fun onComplete(fileId: Int, fileType: String) {
                    fileAgent_OnComplete(fileId, fileType)
                }
            }

            onPartCompleteListener = object : FileAgent.OnPartCompleteListener {
                override fun onPartComplete(fileId: Int) {
                    fileAgent_OnPartComplete(fileId)
                }
            }
        }

        val thread = Thread(
            Runnable { fileAgent.run() },
            "FileAgent_" + rf.fileType + "_Id_" + rf.id
        )

        // Started at once, outside the loop's lock. It is given the same semaphore as the loop's
        // downloads.
        thread.start()
    }

    /**
     * Fetches the schedule only when shouldCheckSchedule() allows it. The file on disk is
     * rewritten, and the schedule manager flagged to refresh, only when the new schedule's MD5
     * differs from the stored one. All failures are caught here, so run() goes on to the files
     * collect either way.
     */
    private fun scheduleAgent() {
        val methodName = "scheduleAgent"

        try {
            if (!shouldCheckSchedule()) {
                // this is a valid state so report and exit out.
                ClientInfo.instance.scheduleStatus = "Sleeping: last check was not required."
                return
            }

            LogMessage.audit(TAG, methodName, "Thread Woken and Lock Obtained")

            ClientInfo.instance.scheduleStatus = "Running: Get Data from Server"

            runBlocking {
                val xmds = Xmds()
                xmds.credentials = null
                xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=schedule"
                xmds.useDefaultCredentials = false

                LogMessage.audit(TAG, methodName, "Requesting schedule from XMDS")
                val scheduleString = xmds.schedule(ApplicationSettings.default.serverKey, hardwareKey)

                LogMessage.audit(TAG, methodName, "Schedule XML received from XMDS: $scheduleString")

                ApplicationSettings.default.xmdsLastConnection = Date()

                ClientInfo.instance.scheduleStatus = "Running: Data Received"

                // The CRC drives the next pass's skip check. The MD5 comparison below decides
                // whether the file on disk changes.
                lastCheckSchedule = Crc32.compute(scheduleString.toByteArray(Charsets.UTF_8)).toString()

                val md5NewSchedule = Hashes.md5(scheduleString)
                val md5CurrentSchedule = Hashes.md5(ScheduleManager.getScheduleXmlString(scheduleLocation))

                if (md5CurrentSchedule != md5NewSchedule) {
                    LogMessage.info(TAG, methodName, "Received new schedule")
                    ClientInfo.instance.scheduleStatus = "Running: New Schedule Received"

                    ScheduleManager.writeScheduleXmlToDisk(scheduleLocation, scheduleString)

                    currentScheduleManager?.refreshSchedule = true
                } else {
                    LogMessage.audit(TAG, methodName, "No new schedule received")
                }

                ClientInfo.instance.scheduleStatus = "Sleeping"
            }

        } catch (ex: Exception) {
            if ((ex is SocketException) || (ex is UnknownHostException)) {
                ApplicationSettings.default.incrementXmdsErrorCount()
                LogMessage.info(TAG, methodName, "WebException in Run: ${ex.message}")

                ClientInfo.instance.scheduleStatus = "Error: ${ex.message}"
            } else {
                LogMessage.error(TAG, methodName, "Exception in Run: ${ex.message}")
                ClientInfo.instance.scheduleStatus = "Error. ${ex.message}"
            }
        }
    }

    /**
     * Deletes each file named by a storedAs attribute under purge/item and drops its cache entry.
     * A bad item is logged and the rest still go.
     */
    private fun handlePurgeList(xml: Document) {
        //remove the files
        val purgeNodeList: NodeList = xml.selectNodes("//purge/item")

        val len: Int = purgeNodeList.length
        for (i in 0 until len) {
            try {

                val node: Node = purgeNodeList.item(i)
                // A node without storedAs throws here and is caught below.
                val storedAs = node.attributes.getNamedItem("storedAs").nodeValue

                val libraryDir = File(ApplicationSettings.default.libraryPath)
                val file = File(libraryDir, storedAs)
                // Names that resolve outside the library folder, such as ../other.txt, are
                // refused.
                if (!isInsideFolder(libraryDir, file)) {
                    LogMessage.error(TAG, "handlePurgeList", "Purge item outside library folder: $storedAs")
                    continue
                }
                file.delete()

                CacheManager.instance.remove(storedAs)

            } catch (ex: Exception) {
                LogMessage.error(TAG, "handlePurgeList", "Error processing purge item: ${ex.message}")
            }
        }
    }

    /**
     * Canonical paths resolve .. and links first. The target must differ from the folder itself
     * and lie below it. Path.startsWith compares whole name parts, so /lib2/a is not inside /lib.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val base = File(folder, ".").canonicalFile
        val target = file.canonicalFile
        return target != base && target.toPath().startsWith(base.toPath())
    }

    companion object {
        private const val TAG = "ScheduleAndFilesAgent"

        /**
         * One lock for every instance, so only one schedule and files pass runs at a time.
         */
        private val locker = Object()
    }

    /**
     * Receives the saveAs name of each layout that finishes downloading.
     */
    interface OnCompleteListener {
        fun onComplete(path: String)
    }

    /**
     * Signalled when a collect starts no downloads or when the last running download finishes.
     */
    interface OnFullyProvisionedListener {
        fun onFullyProvisioned()
    }

}

// Extension function untuk Document selectNodes
fun Document.selectNodes(xpath: String): NodeList {
    // Hanya mendukung "//purge/item"; selain itu NodeList kosong
    when(xpath) {
        "//purge/item" -> {
            // Only the first purge element is used. getElementsByTagName searches descendants in
            // document order, so its item elements at any depth are returned.
            val elements = getElementsByTagName("purge")
            if (elements.length > 0) {
                val element = elements.item(0) as Element
                return element.getElementsByTagName("item")
            }
        }
    }
    // Any other path, or a document without a purge element, yields an empty list whose item()
    // returns null.
    return object : NodeList {
        override fun item(index: Int): Node? = null
        override fun getLength(): Int = 0
    }
}
