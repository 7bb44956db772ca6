package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.Hashes
import com.solvenor.digitalsignageplayer.logic.RequiredFile
import com.solvenor.digitalsignageplayer.logic.RequiredFiles
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads one required file into the library, in GetFile chunks over XMDS or over HTTP from its
 * path, once a permit of the shared download limit is free. run() is meant for a thread of its own.
 *
 * The file counts as downloading from construction on, so the entries still waiting for a permit
 * are counted by RequiredFiles.filesDownloading too. Download state is changed under the lock of
 * the RequiredFiles the file belongs to.
 */
class FileAgent(private val requiredFiles: RequiredFiles, private val requiredFile: RequiredFile) {
    lateinit var fileDownloadLimit: Semaphore
    var hardwareKey: String = ""

    var onCompleteListener: OnCompleteListener? = null
    var onPartCompleteListener: OnPartCompleteListener? = null

    init {
        synchronized(requiredFiles) { requiredFile.isDownloading = true }
    }

    /**
     * Only a file whose MD5 matches is recorded in CacheManager and reported complete. Any other
     * outcome deletes what was written and leaves the file incomplete, to be fetched again on a
     * later collect.
     */
    fun run() {
        val methodName = "run"
        val rf = requiredFile
        var complete = false

        fileDownloadLimit.acquireUninterruptibly()
        try {
            val library = File(ApplicationSettings.default.libraryPath)
            val file = File(library, rf.saveAs)
            // saveAs comes from the CMS: anything that does not resolve inside the library is refused.
            if (!file.canonicalPath.startsWith(library.canonicalPath + File.separator))
                throw IOException("saveAs outside the library folder: ${rf.saveAs}")

            LogMessage.audit(TAG, methodName, "Downloading ${rf.fileType} ${rf.id} to ${rf.saveAs}")
            rf.chunkOffset = 0.0
            try {
                if (rf.isHttp) downloadHttp(file) else downloadXmds(file)

                val md5 = Hashes.md5(file)
                if (!md5.equals(rf.md5, ignoreCase = true))
                    throw IOException("MD5 mismatch for ${rf.saveAs}: got $md5, required ${rf.md5}")

                CacheManager.instance.add(rf.saveAs, md5)
                complete = true
                LogMessage.info(TAG, methodName, "Downloaded ${rf.saveAs}")
            } catch (ex: Exception) {
                file.delete()
                CacheManager.instance.remove(rf.saveAs)
                throw ex
            }
        } catch (ex: Exception) {
            rf.retrys++
            LogMessage.error(TAG, methodName, "Download of ${rf.fileType} ${rf.id} failed: ${ex.message}")
        } finally {
            synchronized(requiredFiles) {
                rf.isComplete = complete
                rf.isDownloading = false
                rf.lastChecked = Date()
                if (!complete) rf.chunkOffset = 0.0
            }
            fileDownloadLimit.release()
        }

        if (complete) {
            try {
                onCompleteListener?.onComplete(rf.id, rf.fileType)
            } catch (ex: Exception) {
                LogMessage.error(TAG, methodName, "Complete listener failed: ${ex.message}")
            }
        }
    }

    /**
     * Asks for chunkSize bytes at a time from chunkOffset until size bytes are written; a dependency
     * is fetched with GetDependency, everything else with GetFile.
     */
    private fun downloadXmds(file: File) {
        val rf = requiredFile
        val xmds = Xmds()
        xmds.credentials = null
        xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=getFile"
        xmds.useDefaultCredentials = false
        val serverKey = ApplicationSettings.default.serverKey

        FileOutputStream(file).use { out ->
            while (rf.chunkOffset < rf.size) {
                val length = minOf(rf.chunkSize, rf.size - rf.chunkOffset)
                val bytes = runBlocking {
                    if (rf.fileType == "dependency")
                        xmds.getDependency(serverKey, hardwareKey, rf.dependencyFileType, rf.dependencyId, rf.chunkOffset, length)
                    else
                        xmds.getFile(serverKey, hardwareKey, rf.id, rf.fileType, rf.chunkOffset, length)
                }
                // An empty chunk would never reach the end of the file.
                if (bytes.isEmpty()) throw IOException("Empty chunk at offset ${rf.chunkOffset}")

                out.write(bytes)
                rf.chunkOffset += bytes.size
                notifyPartComplete()
            }
        }
    }

    /**
     * Streams the file from its path, reporting progress every chunkSize bytes.
     */
    private fun downloadHttp(file: File) {
        val rf = requiredFile
        val request = Request.Builder().url(rf.path).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${rf.path}")
            val body = response.body ?: throw IOException("No body for ${rf.path}")

            body.byteStream().use { input ->
                FileOutputStream(file).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var nextReport = rf.chunkSize
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        rf.chunkOffset += read
                        if (rf.chunkOffset >= nextReport) {
                            nextReport += rf.chunkSize
                            notifyPartComplete()
                        }
                    }
                }
            }
        }
    }

    private fun notifyPartComplete() {
        try {
            onPartCompleteListener?.onPartComplete(requiredFile.id)
        } catch (ex: Exception) {
            LogMessage.error(TAG, "notifyPartComplete", "Part complete listener failed: ${ex.message}")
        }
    }

    companion object {
        private const val TAG = "FileAgent"

        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    interface OnCompleteListener {
        fun onComplete(fileId: Int, fileType: String)
    }

    interface OnPartCompleteListener {
        fun onPartComplete(fileId: Int)
    }
}
