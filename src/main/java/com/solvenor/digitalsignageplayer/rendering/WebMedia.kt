/*
 * Shows web content in an Android WebView for one signage media slot, either as a generated HTML
 * widget kept in the library or as a URL or unzipped HTML package opened directly. The constructor
 * picks the file path and load address from the mode. htmlReady checks the cached widget file and
 * starts a background XMDS getResource fetch whose handlers write the file and may reload or skip
 * the media. makeHtmlSubstitutions and updateCacheIfNecessary keep the cached file's style block
 * and viewport markers matched to the current size. renderMedia builds the WebView, and the
 * companion factory picks which subclass to construct.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import android.widget.FrameLayout
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class WebMedia(context: Context, options: MediaOptions) : Media(context, options) {

    /**
     * Counts page-completion callbacks so that only the first one restarts the media timer.
     */
    private var documentCompletedCount = 0
    /**
     * Set by htmlReady only when the widget file was missing; the XMDS result handlers then reload
     * the page or skip the media.
     */
    private var reloadOnXmdsRefresh = false
    protected open var webView: WebView? = null
    protected var filePath: String = ""
    protected var localWebPath: String = ""
    /**
     * Set only in native-open mode, from the pageLoadErrorTrigger option; otherwise it stays null.
     */
    protected var pageLoadErrorTrigger: String? = null
    /**
     * True when the dictionary holds a non-empty backgroundColor; makeHtmlSubstitutions then
     * injects no style block.
     */
    private val hasBackgroundColor: Boolean = !options.dictionary["backgroundColor", ""].isNullOrEmpty()

    // Interface for HTML update callback
    protected var htmlUpdatedListener: OnHtmlUpdatedListener? = null

    interface OnHtmlUpdatedListener {
        fun onHtmlUpdated(url: String)
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own properties are
     * initialised. configureForHtmlPackage sets modeid to "1" afterwards to switch an instance
     * into this mode.
     */
    protected open fun isNativeOpen(): Boolean {
        return options.dictionary["modeid"] == "1"
    }

    /**
     * The dictionary value takes precedence, and options.backgroundColor is the fallback.
     */
    private val backgroundColor: String = options.dictionary["backgroundColor", options.backgroundColor]
    private val backgroundImage: String? = options.backgroundImage
    private val backgroundLeft: Int = options.backgroundLeft
    private val backgroundTop: Int = options.backgroundTop

    /**
     * This block runs after the property initialisers above it. In native mode an encoded URI such
     * as "my%20page+x.html" becomes "my page x.html" and serves as both path and load address.
     * Otherwise mediaId 42 gives "<libraryPath>/42.htm" on disk and
     * "<embeddedServerAddress>42.htm" for loading.
     */
    init {
        if (isNativeOpen()) {
            val decodedUri = Uri.decode(options.uri)
            filePath = decodedUri.replace('+', ' ')
            localWebPath = filePath
            pageLoadErrorTrigger = options.dictionary["pageLoadErrorTrigger"]
        } else {
            filePath = "${ApplicationSettings.default.libraryPath}/${options.mediaId}.htm"
            localWebPath = "${ApplicationSettings.default.embeddedServerAddress}${options.mediaId}.htm"
        }
    }

    /**
     * Later completions, such as a reload after onHtmlUpdated, do not extend the timer again.
     */
    protected open fun documentCompleted() {
        documentCompletedCount++
        if (documentCompletedCount > 1) return
        restartTimer()
    }

    /**
     * Runs on the IO coroutine started by refreshFromXmds and writes the substituted HTML over
     * filePath. An IOException is only logged. Any other error sets a 5 second duration and
     * renders again on the main thread.
     */
    private suspend fun handleResourceSuccess(htmlResource: String) {
        try {
            val processedHtml = makeHtmlSubstitutions(htmlResource)
            File(filePath).writeText(processedHtml)

            // This flag is set only when the file was missing at render time. In that case the
            // duration marker is read from the new file and the page is reloaded, on the main
            // thread where the media's timer runs.
            if (reloadOnXmdsRefresh) {
                withContext(Dispatchers.Main) {
                    readControlMeta()
                    htmlUpdatedListener?.onHtmlUpdated(localWebPath)
                }
            }
        } catch (e: Exception) {
            if (e is IOException) {
                LogMessage.error(TAG, "HandleResourceSuccess", "IOException: ${e.message}")
            } else {
                LogMessage.error(TAG, "HandleResourceSuccess", "Unknown exception: ${e.message}")
                withContext(Dispatchers.Main) {
                    duration = 5
                    renderMedia(0.0)
                }
            }
        }
    }

    /**
     * When the file existed at render time (flag false), a failure is only logged and the old
     * cached copy stays in use. Otherwise the cached file is used if it has appeared since, and if
     * not, the media is shown for 2 seconds.
     */
    private suspend fun handleResourceFailure(error: Exception) {
        LogMessage.info(TAG, "HandleResourceFailure", "Unable to get Resource: ${error.message}")
        if (reloadOnXmdsRefresh) {
            val preCachedFile = File(filePath)
            if (preCachedFile.exists()) {
                updateCacheIfNecessary()
                withContext(Dispatchers.Main) {
                    htmlUpdatedListener?.onHtmlUpdated(localWebPath)
                }
            } else {
                LogMessage.info(TAG, "HandleResourceFailure", "We haven't been able to download this widget and there isn't a pre-cached one to use. Skipping.")
                withContext(Dispatchers.Main) {
                    duration = 2
                    renderMedia(0.0)
                }
            }
        }
    }

    /**
     * Subclasses may override this to change the WebView setup. Zoom controls follow the
     * pinch-to-zoom option, but the on-screen buttons are always hidden.
     */
    protected open fun configureWebView(web: WebView) {
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = options.isPinchToZoomEnabled
        settings.displayZoomControls = false
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false

        // Enable database storage and file/content access
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        // Allow mixed content in compatibility mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // A transparent WebView lets whatever is drawn behind it show where the page paints no
        // background.
        web.setBackgroundColor(Color.TRANSPARENT)
        web.background = null

        // Software layering is applied only up to API 21.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        {
            web.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Each call creates a new WebView. It goes into the first child when that child is a
     * FrameLayout, otherwise directly into this view. Any exception marks the media as failed and
     * signals elapsed so playback can move on.
     */
    override fun renderMedia(position: Double) {
        LogMessage.audit(TAG, "renderMedia", "called with position: $position, filePath: $filePath, localWebPath: $localWebPath, options: $options")
        try {
            val wv = WebView(context)
            webView = wv
            wv.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            configureWebView(wv)

            val mediaScene = getChildAt(0) as? FrameLayout
            if (mediaScene != null) {
                mediaScene.addView(wv)
            } else {
                addView(wv)
            }

            super.renderMedia(position)
        } catch (e: Exception) {
            LogMessage.error(TAG, "RenderMedia", "Error: ${e.message}")
            isFailedToPlay = true
            signalElapsedEvent()
        }
    }

    /**
     * Clearing the listener first means a late XMDS result finds no listener to notify once the
     * WebView is destroyed.
     */
    override fun stopped() {
        htmlUpdatedListener = null
        webView?.apply {
            stopLoading()
            destroy()
        }
        webView = null
        super.stopped()
    }

    override fun triggerWebhook(trigger: String) {
        LogMessage.info(TAG, "TriggerWebhook", "Webhook triggered: $trigger")
    }

    /**
     * With no background image and colour "#000", the style becomes "background-color:#000;". The
     * style is wrapped in START/END_STYLE_ADJUST markers so updateCacheIfNecessary can strip it
     * later. Every "</head>" occurrence is replaced.
     */
    protected open fun makeHtmlSubstitutions(cachedFile: String): String {
        val backgroundStyle = if (backgroundImage.isNullOrEmpty()) {
            "background-color:$backgroundColor;"
        } else {
            "background-image: url('$backgroundImage'); background-attachment:fixed; background-color:$backgroundColor; " +
                    "background-repeat: no-repeat; background-position: ${backgroundLeft}px ${backgroundTop}px;"
        }

        val adjustStyle = if (!hasBackgroundColor) {
            "<!--START_STYLE_ADJUST--><style type='text/css'>body {$backgroundStyle}</style><!--END_STYLE_ADJUST--></head>"
        } else ""

        var html = if (!hasBackgroundColor) {
            cachedFile.replace("</head>", adjustStyle)
        } else {
            cachedFile
        }

        // With an intended size of 1920x1080, the placeholder becomes 1920 and
        // "<!--VIEWPORT=1920x1080-->" is appended, which readCachedViewPort compares on the next
        // check.
        html = html.replace("[[ViewPortWidth]]", widthIntended.toString())
        html += "<!--VIEWPORT=${widthIntended}x${heightIntended}-->"
        html += "<!--CACHEDATE=${Date()}-->"
        return html
    }

    /**
     * "<!-- DURATION=30 -->" sets duration to 30. A non-numeric value, a missing marker or an
     * unreadable file leaves the current duration unchanged.
     */
    protected open fun readControlMeta() {
        try {
            val htmlContent = File(filePath).readText()
            val durationRegex = "<!-- DURATION=(.*?) -->".toRegex()
            val matchResult = durationRegex.find(htmlContent)
            if (matchResult != null) {
                val durationValue = matchResult.groupValues[1]
                duration = durationValue.toIntOrNull() ?: duration
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "ReadControlMeta", "Unable to pull duration using RegEx")
        }
    }

    /**
     * Returns false and schedules a fetch when the file is missing. Otherwise it returns true at
     * once, after an optional background refresh, which rewrites the file without reloading
     * because the flag stays false. With updateInterval 5 and a file written at 10:00, a check at
     * 10:06 refreshes, as does any layout modified after the write. An interval of 0 refreshes
     * every time.
     */
    protected open fun htmlReady(): Boolean {
        val file = File(filePath)
        if (!file.exists()) {
            reloadOnXmdsRefresh = true
            refreshFromXmds()
            return false
        }

        val lastWriteDate = Date(file.lastModified())
        if (options.updateInterval == 0) {
            refreshFromXmds()
        } else {
            if (options.layoutModifiedDate.after(lastWriteDate) ||
                Date().after(Date(lastWriteDate.time + (options.updateInterval * 60 * 1000L)))) {
                refreshFromXmds()
            }
        }

        updateCacheIfNecessary()
        return true
    }

    /**
     * The file is rewritten only when the placeholder is still present or the stored viewport
     * differs from the current size. For example, a file cached at 1920x1080 and shown at 1280x720
     * is rewritten.
     */
    private fun updateCacheIfNecessary() {
        try {
            val file = File(filePath)
            if (!file.exists()) return

            var cachedFile = file.readText()
            if (cachedFile.contains("[[ViewPortWidth]]") ||
                readCachedViewPort(cachedFile) != "${widthIntended}x${heightIntended}") {

                // These regexes use '.', which does not cross newlines, so each marker pair must
                // sit on one line to be stripped. The viewport meta tag is turned back into the
                // placeholder before the substitutions run again.
                cachedFile = cachedFile.replace("<!--START_STYLE_ADJUST-->(.*)<!--END_STYLE_ADJUST-->".toRegex(), "")
                cachedFile = cachedFile.replace("<meta name=\"viewport\" content=\"width=(.*)\" />".toRegex(), "<meta name=\"viewport\" content=\"width=[[ViewPortWidth]]\" />")
                cachedFile = cachedFile.replace("<!--VIEWPORT=(.*)-->".toRegex(), "")
                cachedFile = cachedFile.replace("<!--CACHEDATE=(.*)-->".toRegex(), "")
                cachedFile = makeHtmlSubstitutions(cachedFile)

                file.writeText(cachedFile)
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "UpdateCacheIfNecessary", "Error: ${e.message}")
        }
    }

    /**
     * Each call launches on a new IO scope that nothing here cancels, so results can arrive after
     * stopped().
     */
    private fun refreshFromXmds() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val xmds = Xmds()
                // The getResource method is selected by appending a query parameter to the
                // configured XMDS address.
                xmds.url = "${ApplicationSettings.default.xiboClientXmdsXmds}&method=getResource"

                val rawResponse = xmds.getResource(
                    ApplicationSettings.default.serverKey,
                    ApplicationSettings.default.hardwareKey,
                    options.layoutId,
                    options.regionId,
                    options.mediaId
                )

                handleResourceSuccess(rawResponse)
            } catch (e: Exception) {
                handleResourceFailure(e)
            }
        }
    }

    /**
     * Returns "" when there is no marker, which never equals a "WxH" size, so
     * updateCacheIfNecessary then always rewrites.
     */
    private fun readCachedViewPort(html: String): String {
        return try {
            val viewPortRegex = "<!--VIEWPORT=(.*?)-->".toRegex()
            val matchResult = viewPortRegex.find(html)
            if (matchResult != null) {
                matchResult.groupValues[1]
            } else ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Switches the instance to native mode. Both filePath and localWebPath become the embedded
     * server address of the nominated file, which defaults to index.html, inside package_<fileId>.
     */
    fun configureForHtmlPackage() {
        options.dictionary.replace("modeid", "1")

        // The ZIP sits in the library under options.uri, and its modification time decides
        // re-extraction.
        val pathToMediaFile = File(ApplicationSettings.default.libraryPath, options.uri)
        val pathToPackageFolder = File(ApplicationSettings.default.libraryPath, "package_${options.fileId}")
        val pathToStatusFile = File(pathToPackageFolder, "_updated")

        val decodedUri = Uri.decode(options.dictionary["nominatedFile", "index.html"])
        val nominatedFile = decodedUri.replace('+', ' ')
        filePath = "${ApplicationSettings.default.embeddedServerAddress}package_${options.fileId}/$nominatedFile"
        localWebPath = filePath

        // The lock lives in the companion, so all instances share it and extraction by one
        // instance finishes before another checks the same folder.
        synchronized(PACKAGE_HTML_LOCK) {
            // Extraction runs when the folder is missing or the status file says the last
            // extraction is older than the ZIP.
            if (!pathToPackageFolder.exists() || isUpdated(pathToStatusFile, Date(pathToMediaFile.lastModified()))) {
                var zipFile: ZipFile? = null
                try {
                    pathToPackageFolder.mkdirs()

                    zipFile = ZipFile(pathToMediaFile)
                    val entries = zipFile.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        val entryDest = File(pathToPackageFolder, entry.name)

                        // Skip entries that would resolve outside the package folder
                        if (!entryDest.canonicalPath.startsWith(pathToPackageFolder.canonicalPath + File.separator)) {
                            continue
                        }

                        if (entry.isDirectory) {
                            entryDest.mkdirs()
                        } else {
                            entryDest.parentFile?.mkdirs()
                            zipFile.getInputStream(entry).use { input ->
                                FileOutputStream(entryDest).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }

                    // The flag is written only after every entry has been copied. If extraction
                    // fails, the status file is still missing, so isUpdated returns true on the
                    // next call and extraction is retried.
                    writeUpdatedFlag(pathToStatusFile)
                } catch (e: Exception) {
                    LogMessage.error(TAG, "ConfigureForHtmlPackage", "Failed to extract HTML package: ${e.message}")
                } finally {
                    zipFile?.close()
                }
            }
        }
    }

    /**
     * The pattern matches Date.toString() output in the US locale, which is what writeUpdatedFlag
     * stores, with precision to the second. A missing file or an older stamp returns true. A parse
     * error returns false, so extraction is not repeated.
     */
    private fun isUpdated(statusFile: File, lastModified: Date): Boolean {
        try {
            if (!statusFile.exists()) {
                return true
            }

            val content = statusFile.readText()
            val dateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US)
            val lastUpdate = dateFormat.parse(content)

            Log.d(TAG, "Last extraction: $lastUpdate, ZIP last modified: $lastModified")

            if (lastUpdate == null || lastUpdate.before(lastModified)) {
                return true
            }

            return false
        } catch (e: Exception) {
            LogMessage.error(TAG, "IsUpdated", "Failed to read status file: ${statusFile.path}, e: ${e.message}")
            return false
        }
    }

    private fun writeUpdatedFlag(file: File) {
        try {
            val dateStr = Date().toString()
            file.writeText(dateStr)
        } catch (e: Exception) {
            LogMessage.error(TAG, "WriteUpdatedFlag", "Failed to write status file: ${file.path}, e: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "WebMedia"
        private val PACKAGE_HTML_LOCK = Any()

        @JvmStatic
        fun getConfiguredWebMedia(context: Context, options: MediaOptions, isHtmlWidget: Boolean): WebMedia {
            return when {
                ApplicationSettings.default.fallbackToInternetExplorer -> WebIe(context, options)
                isHtmlWidget -> WebCef(context, options)
                ApplicationSettings.default.fallbackToEdge -> WebEdge(context, options)
                options.uri.isNullOrEmpty() == false -> {
                    if (!ApplicationSettings.default.edgeBrowserWhitelist.isNullOrEmpty()) {
                        val uri = Uri.decode(options.uri)
                        val whitelisted = ApplicationSettings.default.edgeBrowserWhitelist.split(',')
                        if (whitelisted.any { uri.contains(it) }) {
                            WebEdge(context, options)
                        } else {
                            WebCef(context, options)
                        }
                    } else {
                        WebCef(context, options)
                    }
                }
                else -> WebCef(context, options)
            }
        }

        @JvmStatic
        fun getConfiguredWebMedia(context: Context, options: MediaOptions, type: String): WebMedia {
            return when (type) {
                "ie" -> WebIe(context, options)
                "cef" -> WebCef(context, options)
                "edge" -> WebEdge(context, options)
                else -> getConfiguredWebMedia(context, options, false)
            }
        }

        @JvmStatic
        fun readBrowserType(template: String): String {
            return try {
                val browserRegex = "<!-- BROWSER=(.*?) -->".toRegex()
                val matchResult = browserRegex.find(template)
                if (matchResult != null) {
                    matchResult.groupValues[1]
                } else ""
            } catch (e: Exception) {
                ""
            }
        }
    }
}
