package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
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
 * WebCef - web renderer whose WebView is configured to behave like the CEF renderer.
 */
class WebCef(context: Context, options: MediaOptions) : WebMedia(context, options) {
    private var hasLoaded = false
    private var position = 0.0
    private var renderCalled = false
    private var webViewError = false
    private val hasBackgroundColor: Boolean
    private val regionId: String
    
    init {
        // Any non-empty backgroundColor keeps the page background; without one, the body is made
        // transparent.
        hasBackgroundColor = options.dictionary.get("backgroundColor", "").length > 0
        regionId = options.regionId
    }
    
    override fun renderMedia(position: Double) {
        LogMessage.audit("WebCef", "renderMedia", "Created CEF Renderer for $regionId")
        
        renderCalled = true
        
        this.position = position
        
        // The base render runs first; the configuration and loads below then act on whatever
        // webView exists at that point, and every call is null-safe.
        super.renderMedia(position)
        
        // Configure the WebView to behave like CEF
        configureWebViewForCef()
        
        // Listen for HTML updates
        htmlUpdatedListener = object : WebMedia.OnHtmlUpdatedListener {
            override fun onHtmlUpdated(url: String) {
                // Updated HTML is reloaded only while the item is not expired and a view exists.
                if (webView != null && !isExpired) {
                    // Reload the page to display updated content
                    webView?.loadUrl(url)
                }
            }
        }
        
        // If a load error was already recorded, the item is shown for 5 seconds and nothing is
        // loaded.
        if (webViewError) {
            duration = 5
            restartTimer()
            return
        }
        
        if (isNativeOpen()) {
            // Native (external) open
            webView?.loadUrl(filePath)
        } else {
            // Rendered/Local open
            if (htmlReady()) {
                readControlMeta()
                webView?.loadUrl(localWebPath)
            } else {
                // Nothing is loaded here; the updated-HTML listener above loads the URL once it
                // arrives.
                LogMessage.info("WebCef", "renderMedia", "HTML Resource is not ready to be shown - wait for download")
            }
        }
    }
    
    private fun configureWebViewForCef() {
        // Apply CEF-specific WebView settings
        webView?.settings?.apply {
            // Append a CEF marker to the user agent
            userAgentString = userAgentString + " CEF/91.0"
            
            // Disable safe browsing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
            
            // Enable local storage and other modern web features
            domStorageEnabled = true
            databaseEnabled = true
            
            // Allow mixed content
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            // Allow JavaScript to open windows
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        
        // Hide the WebView until the first page has loaded
        webView?.setVisibility(View.INVISIBLE)
        
        // Track page loads and errors
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                LogMessage.audit("WebCef", "onPageFinished", "Page finished loading: $url")
                
                // Log the WebView dimensions
                LogMessage.audit("WebCef", "onPageFinished", "WebView dimensions: ${view?.width}x${view?.height}")
                
                // Only the first finished page shows the view, calls documentCompleted and sends
                // the config; later navigations are only logged.
                if (!hasLoaded) {
                    hasLoaded = true
                    
                    // Show the WebView now we've loaded a page
                    if (!isExpired) {
                        webView?.setVisibility(View.VISIBLE)
                    }
                    
                    // Tell our parent we've loaded
                    documentCompleted()
                    
                    // Ask the page to report its size
                    view?.evaluateJavascript("Android.reportSize(document.body.offsetWidth, document.body.offsetHeight);", null)
                    
                    if (!isExpired && !isNativeOpen() && view != null) {
                        try {
                            // Try to set the CMS hostname using xiboIC
                            val javascript = "if (typeof xiboIC !== 'undefined') { xiboIC.config({hostname:'localhost', port: ${ApplicationSettings.getDefault().embeddedServerPort}}); }"
                            
                            view.evaluateJavascript(javascript, null)
                        } catch (e: Exception) {
                            LogMessage.info("WebCef", "onPageFinished", "Can't execute xiboIC: ${e.message}")
                        }
                    }
                }
                
                super.onPageFinished(view, url)
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A sub-resource that fails (an image, a script) leaves the page itself shown
                if (request?.isForMainFrame == false) return
                
                // Check if this is an abort (after first load)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
                    error?.errorCode == WebViewClient.ERROR_UNKNOWN && hasLoaded) {
                    LogMessage.audit("WebCef", "onReceivedError", "Abort received, ignoring.")
                    return
                }
                
                LogMessage.error("WebCef", "onReceivedError", "Cannot navigate. Error: ${error?.toString()}")
                // Any other error leaves the item on screen for 5 seconds. The flag also makes
                // later renderMedia calls skip loading.
                webViewError = true
                duration = 5
                restartTimer()
                
                // Check if there's a webhook for page load errors
                val trigger = pageLoadErrorTrigger
                // When a page-load-error webhook is set, it runs in place of the detailed log
                // line.
                if (!trigger.isNullOrEmpty()) {
                    triggerWebhook(trigger)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LogMessage.error("WebCef", "onReceivedError", 
                            "Cannot navigate. Error: ${error?.description}, Code: ${error?.errorCode}")
                    } else {
                        LogMessage.error("WebCef", "onReceivedError", "Cannot navigate. Error: ${error?.toString()}")
                    }
                }
            }
        }
        
        // Log console messages and load progress
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    LogMessage.trace("WebCef", "onConsoleMessage", "Console: ${it.message()}")
                }
                // Returning true consumes the message so the WebView does not log it as well.
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                LogMessage.audit("WebCef", "onProgressChanged", "Loading progress: $newProgress%")
                super.onProgressChanged(view, newProgress)
            }
        }
        
        // Expose a size-reporting interface to JavaScript
        webView?.addJavascriptInterface(object {
            @JavascriptInterface
            fun reportSize(width: Int, height: Int) {
                LogMessage.audit("WebCef", "reportSize", "JavaScript reports size: ${width}x${height}")
            }
        }, "Android")
        
        LogMessage.info("WebCef", "ConfigureWebViewForCef", "WebView configured with CEF compatibility settings")
    }
    
    override fun makeHtmlSubstitutions(cachedFile: String): String {
        var html = cachedFile
        
        // Without a background colour, make the body transparent
        if (!hasBackgroundColor) {
            // Every "</head>" gets the style. The markers wrap the inserted block, and a page
            // without "</head>" gets nothing.
            html = html.replace("</head>", 
                "<!--START_STYLE_ADJUST--><style type='text/css'>body { background: transparent; }</style><!--END_STYLE_ADJUST--></head>")
        }
        
        // Add a compatibility meta tag and a CustomEvent polyfill
        html = html.replace("<head>", 
            "<head>\n<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n<script type=\"text/javascript\">\nif (typeof window.CustomEvent !== 'function') { window.CustomEvent = function(event, params) { params = params || { bubbles: false, cancelable: false, detail: null }; var evt = document.createEvent('CustomEvent'); evt.initCustomEvent(event, params.bubbles, params.cancelable, params.detail); return evt; }; }\n</script>")
        
        // Substitute ViewportWidth replacement tags for the prepared viewport width for this item
        html = html.replace("[[ViewPortWidth]]", widthIntended.toString())
        
        // Add layout size information
        html += "<!--VIEWPORT=$widthIntended" + "x" + "$heightIntended-->"
        
        // Append the cache date
        html += "<!--CACHEDATE=${Date()}-->"
        
        return html
    }
    
    override fun stopped() {
        // Remove the HTML updated listener
        htmlUpdatedListener = null
        
        // Stop any ongoing loading and destroy the WebView
        webView?.stopLoading()
        webView?.destroy()
        // Nulling the view lets later null-safe calls from callbacks do nothing.
        webView = null
        
        super.stopped()
    }
}
