package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import java.util.Date

/**
 * Implements the WebMedia class with Edge optimizations
 */
class WebEdge(
    context: Context,
    options: MediaOptions
) : WebMedia(context, options) {
    
    // Logger TAG
    private val TAG = "WebEdge"
    
    // Member variables
    private var position = 0.0
    private var webViewInitialized = false
    private var renderCalled = false
    private var webViewError = false
    private var hasLoaded = false
    
    // Whether the page has a background color
    private val hasBackgroundColor: Boolean
    
    // The Pinch to Zoom setting
    private val isPinchToZoomEnabled: Boolean
    
    /**
     * An absent or empty backgroundColor entry gives false, so makeHtmlSubstitutions then forces a
     * transparent body.
     */
    init {
        // Pull out the background color
        this.hasBackgroundColor = options.dictionary.get("backgroundColor", "").length > 0
        
        // Pinch to Zoom
        this.isPinchToZoomEnabled = options.isPinchToZoomEnabled
    }
    
    override fun renderMedia(position: Double) {
        // Debug Information (audit)
        LogMessage.audit(TAG, "renderMedia", "Created Edge Renderer for " + options.regionId)
        
        // Keep track of render being called
        renderCalled = true
        
        // Keep track of required position
        this.position = position
        
        // Configure the WebView for this player
        initializeWebView()
        
        // The WebView is configured before the base render and before any loadUrl, so the first
        // load already has these settings and clients.
        super.renderMedia(position)
        
        // Register an update listener to fire if the html resource changes
        htmlUpdatedListener = object : WebMedia.OnHtmlUpdatedListener {
            override fun onHtmlUpdated(url: String) {
                // Reload unless the media has expired
                if (webView != null && !isExpired) {
                    webView?.loadUrl(url)
                }
            }
        }
        
        // Navigate
        if (webViewInitialized || webViewError) {
            // initializeWebView always sets webViewInitialized just above, so navigate always runs
            // from renderMedia.
            navigate()
        }
    }
    
    /**
     * Initialise WebView for Edge
     */
    private fun initializeWebView() {
        configureWebViewForEdge()
        
        // Mark as initialized
        webViewInitialized = true
    }
    
    /**
     * Configure WebView specifically for Edge compatibility
     */
    private fun configureWebViewForEdge() {
        webView?.settings?.apply {
            // Set WebView settings for Edge compatibility
            val originalUserAgent = userAgentString
            // The token is appended, so the device's own user agent string is kept in full.
            this.userAgentString = "$originalUserAgent Edge/88.0"
            
            // Disable safe browsing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // setSafeBrowsingEnabled exists only from API 26.
                setSafeBrowsingEnabled(false)
            }
            
            // Configure storage options
            domStorageEnabled = true
            databaseEnabled = true
            
            // Set mixed content mode for Edge compatibility
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            // Configure basic settings
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            
            // Configure zoom settings
            builtInZoomControls = isPinchToZoomEnabled
            // Built-in zoom enables pinch; the on-screen zoom buttons stay hidden.
            setDisplayZoomControls(false)
        }
        
        // Configure WebView properties
        webView?.setVisibility(View.VISIBLE)
        // A transparent view lets the region behind show through a page whose body is transparent.
        webView?.setBackgroundColor(Color.TRANSPARENT)
        
        // Set up WebViewClient for Edge-specific behaviors
        webView?.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                LogMessage.audit(TAG, "onPageFinished", "Page finished loading: $url")
                LogMessage.audit(TAG, "onPageFinished", "WebView dimensions: ${view?.width}x${view?.height}")
                
                // onPageFinished can fire again, for example after a reload from the html update
                // listener, so hasLoaded makes documentCompleted and the xiboIC setup run only
                // once per instance.
                if (hasLoaded) return
                
                // Indicate that we have finished loading
                hasLoaded = true
                
                // Tell the base class that the document has completed
                documentCompleted()
                
                // Point xiboIC at the embedded server
                view?.let {
                    try {
                        val port = ApplicationSettings.default.embeddedServerPort
                        // This only calls config when the page defines xiboIC, and the script
                        // result is not read.
                        it.evaluateJavascript("if (typeof xiboIC !== 'undefined') { xiboIC.config({hostname:'localhost', port: $port}); }", null)
                    } catch (e: Exception) {
                        LogMessage.info(TAG, "onPageFinished", "Can't execute xiboIC: ${e.message}")
                    }
                }
                
                super.onPageFinished(view, url)
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A sub-resource that fails (an image, a script) leaves the page itself shown
                if (request?.isForMainFrame == false) return
                
                // Ignore unknown errors once the page has loaded
                if (hasLoaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null && error.errorCode == WebViewClient.ERROR_UNKNOWN) {
                    // Filter this.
                    LogMessage.audit(TAG, "onReceivedError", "Abort received, ignoring.")
                    // Once the page has loaded, an ERROR_UNKNOWN is taken as an abort and ignored.
                    // Before the first load every other page error is handled below.
                    return
                }
                
                // Any other error sets webViewError, shows the item for a 5 second fallback and
                // restarts the timer. A page load error trigger then replaces the remaining
                // logging.
                LogMessage.error(TAG, "onReceivedError", "Navigation error: ${error?.toString() ?: "Unknown error"}")
                
                // Remember the error
                webViewError = true
                
                // Set the duration to fallback duration
                duration = 5 // Use a default 5 second fallback
                
                // Start the timer for this item
                restartTimer()
                
                // Are we an HTML module with a Page Load Error Trigger set already?
                if (!pageLoadErrorTrigger.isNullOrEmpty()) {
                    // we should have a trigger code
                    triggerWebhook(pageLoadErrorTrigger!!)
                    return
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LogMessage.error(TAG, "onReceivedError", "Navigation error: ${error?.description}")
                } else {
                    LogMessage.error(TAG, "onReceivedError", "Navigation error: ${error?.toString() ?: "Unknown error"}")
                }
            }
        })
        
        setupConsoleLogging()
        
        LogMessage.info(TAG, "ConfigureWebViewForEdge", "WebView configured with Edge compatibility settings")
    }
    
    /**
     * Set up console message logging
     */
    private fun setupConsoleLogging() {
        webView?.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    val messageText = "{\"level\":\"${consoleMessage.messageLevel()}\"," +
                                    "\"text\":\"${consoleMessage.message()}\"," +
                                    "\"line\":${consoleMessage.lineNumber()}}"
                    
                    LogMessage.trace(TAG, "onConsoleMessage", messageText)
                }
                // Returning true marks the message as handled by this client.
                return true
            }
        })
    }
    
    /**
     * Navigate to the correct location
     */
    private fun navigate() {
        // Handle any errors
        if (webViewError) {
            // After an error no page is loaded and the item runs for the 5 second fallback.
            duration = 5 // fallback duration
            restartTimer()
            return
        }
        
        // If this is an open with the native renderer, then navigate there
        if (isNativeOpen()) {
            // A native open loads filePath as it is, with no readiness check or html
            // substitutions.
            webView?.loadUrl(this.filePath)
        } else {
            // Navigate to index.html (with / without the local server)
            if (htmlReady()) {
                // Read the scroll position etc
                readControlMeta()
                
                // Navigate
                webView?.loadUrl(this.localWebPath)
            } else {
                LogMessage.info(TAG, "navigate", "HTML Resource is not ready to be shown - wait for download")
            }
        }
    }
    
    /**
     * The steps run in order: a transparent body style before </head>, a meta tag and CustomEvent
     * polyfill after <head>, then [[ViewPortWidth]] is replaced. With widthIntended 1920 and
     * heightIntended 1080 this appends <!--VIEWPORT=1920x1080-->. The CACHEDATE comment uses the
     * current time, so each call gives a different result.
     */
    override fun makeHtmlSubstitutions(cachedFile: String): String {
        var updatedCachedFile = cachedFile
        
        if (!hasBackgroundColor) {
            // No background colour, so set the html's body style to transparent
            updatedCachedFile = cachedFile.replace(
                "</head>",
                "<!--START_STYLE_ADJUST--><style type='text/css'>body { background: transparent; }</style><!--END_STYLE_ADJUST--></head>"
            )
        }
        
        // Edge-specific DOM fixes - add a meta tag at the beginning of head to ensure Edge compatibility
        updatedCachedFile = updatedCachedFile.replace(
            "<head>",
            "<head>\n" +
            "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n" +
            "<script type=\"text/javascript\">\n" +
            "if (typeof window.CustomEvent !== 'function') { window.CustomEvent = function(event, params) { params = params || { bubbles: false, cancelable: false, detail: null }; var evt = document.createEvent('CustomEvent'); evt.initCustomEvent(event, params.bubbles, params.cancelable, params.detail); return evt; }; }\n" +
            "</script>"
        )
        
        // Substitute the intended viewport width
        updatedCachedFile = updatedCachedFile.replace("[[ViewPortWidth]]", widthIntended.toString())
        
        // Record the intended viewport
        updatedCachedFile += "<!--VIEWPORT=${widthIntended}x$heightIntended-->"
        
        // Add a comment that will allow us to differentiate between cached web pages
        updatedCachedFile += "<!--CACHEDATE=${Date()}-->"
        
        return updatedCachedFile
    }
    
    /**
     * The listener is cleared and webView nulled before the base class stops, so a late html
     * update fails the null check in onHtmlUpdated instead of loading into a destroyed view.
     */
    override fun stopped() {
        // Null any listener for html updates
        htmlUpdatedListener = null
        
        // Stop the web view loading and destroy
        webView?.stopLoading()
        webView?.destroy()
        webView = null
        
        super.stopped()
    }
}
