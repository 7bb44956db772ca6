package com.solvenor.digitalsignageplayer.logic

import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.util.XmlUtils
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilder
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The files the CMS requires this display to hold, read from its RequiredFiles answer:
 * `<files><file type="layout|media|widget|resource|dependency" id="" size="" md5="" download="xmds|http"
 * path="" saveAs="" .../>...<purge>...</purge></files>`. The same form is written to and read back from
 * requiredFilesFile in the library.
 *
 * The list may be read by the collect loop while FileAgent threads change the state of its entries and
 * HTTP files are added, so it is a copy-on-write list and download state is changed under this
 * instance's lock.
 */
class RequiredFiles {
    val requiredFileList: MutableList<RequiredFile> = CopyOnWriteArrayList()

    /**
     * Setting the CMS's answer replaces the list with its file entries, each assessed against
     * CacheManager on the way in.
     */
    var requiredFilesXml: Document? = null
        set(value) {
            field = value
            requiredFileList.clear()
            if (value != null) parse(value).forEach { assessAndAddRequiredFile(it) }
        }

    /**
     * Files not yet complete. Widget data is fetched by DataAgent, not downloaded, so it never counts.
     */
    val filesMissing: Int
        get() = synchronized(this) { requiredFileList.count { !it.isComplete && !it.isWidgetData() } }

    /**
     * Files handed to a FileAgent and not finished yet, including those still waiting for a download
     * slot.
     */
    val filesDownloading: Int
        get() = synchronized(this) { requiredFileList.count { it.isDownloading } }

    /**
     * Marks the file complete when the library already holds it with the required MD5 (recording it
     * in CacheManager if it was not), then adds it to the list. Widget data is added as it is; a
     * resource is complete from the start, because WebMedia fetches it itself when it is shown.
     */
    fun assessAndAddRequiredFile(rf: RequiredFile) {
        synchronized(this) {
            if (rf.fileType == "resource") {
                rf.isComplete = true
            } else if (!rf.isWidgetData() && rf.md5.isNotEmpty() && rf.saveAs.isNotEmpty()) {
                val cache = CacheManager.instance
                rf.isComplete = cache.getMD5(rf.saveAs).equals(rf.md5, ignoreCase = true)
                if (rf.isComplete && !cache.isValidPath(rf.saveAs)) cache.add(rf.saveAs, rf.md5)
            }
            rf.lastChecked = Date()
        }
        requiredFileList.add(rf)
    }

    /**
     * @throws NoSuchElementException when no entry has this id and type.
     */
    fun getRequiredFile(id: Int, fileType: String): RequiredFile =
        requiredFileList.firstOrNull { it.id == id && it.fileType == fileType }
            ?: throw NoSuchElementException("Required file $fileType $id not found")

    /**
     * @throws NoSuchElementException when no entry is saved under this name.
     */
    fun getRequiredFile(saveAs: String): RequiredFile =
        requiredFileList.firstOrNull { it.saveAs == saveAs }
            ?: throw NoSuchElementException("Required file $saveAs not found")

    /**
     * Writes the list to requiredFilesFile in the library in the CMS's own form, so loadFromDisk
     * can read it back. Failures are logged.
     */
    fun writeRequiredFiles() {
        try {
            val xml = filesXml(requiredFileList) { rf ->
                listOf(
                    "type" to rf.fileType,
                    "id" to rf.dependencyId.ifEmpty { rf.id.toString() },
                    "size" to rf.size.toLong().toString(),
                    "md5" to rf.md5,
                    "download" to if (rf.isHttp) "http" else "xmds",
                    "path" to rf.path,
                    "saveAs" to rf.saveAs
                ) + listOf(
                    "layoutid" to rf.layoutId.toString(),
                    "regionid" to rf.regionId,
                    "mediaid" to rf.mediaId,
                    "updateInterval" to rf.updateInterval.toString(),
                    "fileType" to rf.dependencyFileType
                ).filter { it.second.isNotEmpty() && it.second != "0" }
            }
            File(ApplicationSettings.default.libraryPath, ApplicationSettings.default.requiredFilesFile).writeText(xml)
        } catch (ex: Exception) {
            LogMessage.error(TAG, "writeRequiredFiles", "Unable to write required files: ${ex.message}")
        }
    }

    /**
     * Sends the state of every file (widget data left out) to the CMS through MediaInventory:
     * `<files><file type="" id="" complete="0|1" md5="" lastChecked="unix seconds"/>...</files>`.
     * Failures are logged.
     */
    fun reportInventory() {
        val methodName = "reportInventory"
        try {
            val inventory = filesXml(requiredFileList.filter { !it.isWidgetData() }) { rf ->
                listOf(
                    "type" to rf.fileType,
                    "id" to rf.dependencyId.ifEmpty { rf.id.toString() },
                    "complete" to if (rf.isComplete) "1" else "0",
                    "md5" to rf.md5,
                    "lastChecked" to (rf.lastChecked.time / 1000).toString()
                )
            }

            runBlocking {
                val xmds = Xmds()
                xmds.credentials = null
                xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=mediaInventory"
                xmds.useDefaultCredentials = false

                xmds.mediaInventory(ApplicationSettings.default.serverKey, ApplicationSettings.default.hardwareKey, inventory)
            }
            LogMessage.audit(TAG, methodName, "Media inventory reported")
        } catch (ex: Exception) {
            LogMessage.error(TAG, methodName, "Unable to report media inventory: ${ex.message}")
        }
    }

    companion object {
        private const val TAG = "RequiredFiles"

        /**
         * GetFile chunk size in bytes (500k).
         */
        const val CHUNK_SIZE = 512000.0

        /**
         * Reads the list last written by writeRequiredFiles. Entries are not assessed, so none is
         * marked complete.
         *
         * @throws Exception when the file is missing or cannot be parsed.
         */
        fun loadFromDisk(): RequiredFiles {
            val file = File(ApplicationSettings.default.libraryPath, ApplicationSettings.default.requiredFilesFile)
            val requiredFiles = RequiredFiles()
            requiredFiles.requiredFileList.addAll(parse(documentBuilder().parse(file)))
            return requiredFiles
        }

        /**
         * One RequiredFile per `file` element. A dependency keeps its id as text in dependencyId
         * and its kind in dependencyFileType.
         */
        private fun parse(document: Document): List<RequiredFile> {
            val nodes = document.getElementsByTagName("file")
            return (0 until nodes.length).map { i ->
                val e = nodes.item(i) as Element
                RequiredFile().apply {
                    fileType = e.getAttribute("type")
                    id = e.getAttribute("id").toIntOrNull() ?: 0
                    size = e.getAttribute("size").toDoubleOrNull() ?: 0.0
                    md5 = e.getAttribute("md5")
                    path = e.getAttribute("path")
                    saveAs = e.getAttribute("saveAs")
                    isHttp = e.getAttribute("download").equals("http", ignoreCase = true)
                    layoutId = e.getAttribute("layoutid").toIntOrNull() ?: 0
                    regionId = e.getAttribute("regionid")
                    mediaId = e.getAttribute("mediaid")
                    updateInterval = e.getAttribute("updateInterval").toIntOrNull() ?: 0
                    dependencyFileType = e.getAttribute("fileType")
                    if (fileType == "dependency") dependencyId = e.getAttribute("id")
                    chunkSize = CHUNK_SIZE
                }
            }
        }

        private fun filesXml(files: List<RequiredFile>, attributes: (RequiredFile) -> List<Pair<String, String>>): String {
            val document = documentBuilder().newDocument()
            val root = document.appendChild(document.createElement("files"))
            for (rf in files) {
                val element = document.createElement("file")
                attributes(rf).forEach { (name, value) -> element.setAttribute(name, value) }
                root.appendChild(element)
            }
            val writer = StringWriter()
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            transformer.transform(DOMSource(document), StreamResult(writer))
            return writer.toString()
        }

        private fun documentBuilder(): DocumentBuilder = XmlUtils.newDocumentBuilderFactory().newDocumentBuilder()
    }
}
