package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.os.Build
import android.view.View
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
 * A web renderer that configures the WebView to behave like Internet Explorer,
 * for web content that is not compatible with other browsers.
 */
open class WebIe : WebMedia {
    // Member variables
    private var position = 0.0
    private var renderCalled = false
    private var webViewError = false
    private var hasLoaded = false
    
    // The Background Colour of the page
    private val backgroundColor: String
    
    // Record the background image settings
    private val backgroundImage: String
    private val backgroundLeft: Int
    private val backgroundTop: Int
    
    /**
     * Constructor - passes MediaOptions to WebMedia
     */
    constructor(context: Context, options: MediaOptions) : super(context, options) {
        // Pull out the background color
        this.backgroundColor = options.dictionary.get("backgroundColor", options.backgroundColor)
        
        // Record the background image settings
        this.backgroundImage = options.backgroundImage
        this.backgroundLeft = options.backgroundLeft
        this.backgroundTop = options.backgroundTop
    }
    
    override fun renderMedia(position: Double) {
        // Debug Information
        LogMessage.audit("WebIe", "renderMedia", "Created IE Renderer for " + options.regionId)
        
        // Keep track of renderer being called
        renderCalled = true
        
        // Keep track of the required position
        this.position = position
        
        // Configuration runs after the base render here, unlike WebEdge. It must still come before
        // the loadUrl calls below.
        super.renderMedia(position)
        
        // Show the WebView
        webView?.visibility = View.VISIBLE
        
        // Configure the webview to work like IE
        configureWebViewForIE()
        
        // Register an update listener to fire if the html resource changes
        htmlUpdatedListener = object : WebMedia.OnHtmlUpdatedListener {
            override fun onHtmlUpdated(url: String) {
                // Reload unless the media has expired
                if (webView != null && !isExpired) {
                    webView?.loadUrl(url)
                }
            }
        }
        
        // Handle any errors
        if (webViewError) {
            // If an earlier load failed, no page is loaded and the item runs for the 5 second
            // fallback.
            duration = 5 // fallback duration
            restartTimer()
            return
        }
        
        // If this is an open with the native renderer, then navigate there.
        if (isNativeOpen()) {
            // A native open loads filePath directly and skips htmlReady and readControlMeta.
            webView?.loadUrl(filePath)
        } else {
            // Navigate to index.html (with / without the local server)
            if (htmlReady()) {
                // Read the scroll position etc
                readControlMeta()
                
                // Navigate
                webView?.loadUrl(localWebPath)
            } else {
                LogMessage.info("WebIe", "renderMedia", "HTML Resource is not ready to be shown - wait for download")
            }
        }
        
        // Hide the WebView until the document is loaded
        webView?.visibility = View.INVISIBLE
    }
    
    /**
     * Configure WebView specifically for Internet Explorer compatibility
     * This needs both the WebView configuration and JavaScript overrides
     */
    private fun configureWebViewForIE() {
        // Settings are set first, then the client, which runs script shims in each loaded page: an
        // ActiveXObject stub, document.all, documentMode 11, attachEvent mapped to addEventListener
        // without the "on" prefix, and getElementById falling back to the first element with a
        // matching name.
        webView?.settings?.apply {
            // Set WebView settings specific to IE compatibility
            val originalUserAgent = userAgentString
            // The token is appended, so the device's own user agent string is kept in full.
            this.userAgentString = "$originalUserAgent MSIE 11.0"
            
            // Set priority for rendering
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            
            // Mixed content - compatibility mode
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            // Configure local storage
            setAllowFileAccess(true)
            // The database directory is private to the app.
            setDatabasePath(context.getDir("database", Context.MODE_PRIVATE).path)
            domStorageEnabled = true
            databaseEnabled = true
            
            // Setup multiple window behavior
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        
        // JavaScript that helps with IE compatibility, run in each page once it has loaded
        val ieCompatibilityScript = """
            // Add IE compatibility
            if (!window.ActiveXObject) {
                window.ActiveXObject = function() { return null; };
            }
            if (!document.all) {
                document.all = document.getElementsByTagName('*');
            }
            // IE conditional comments handling
            document.documentMode = 11;
            
            // Handle IE attachEvent
            if (!window.attachEvent) {
                HTMLElement.prototype.attachEvent = function(event, callback) {
                    event = event.substring(2); // Remove 'on' prefix
                    this.addEventListener(event, callback);
                };
                window.attachEvent = HTMLElement.prototype.attachEvent;
            }
            
            // Handle IE getElementById
            var originalGetElementById = document.getElementById;
            document.getElementById = function(id) {
                var el = originalGetElementById.call(document, id);
                if (el) {
                    return el;
                }
                // IE would search by name attribute as well
                var els = document.getElementsByName(id);
                if (els.length > 0) {
                    return els[0]; 
                }
                return null;
            };
        """
        
        // Set up a WebViewClient to handle page load and errors
        webView?.setWebViewClient(object : WebViewClient() {
            // There is no hasLoaded guard here, so documentCompleted runs on every finished page,
            // including reloads from the html update listener.
            override fun onPageFinished(view: WebView?, url: String?) {
                LogMessage.audit("WebIe", "onPageFinished", "Page finished loading: $url")
                LogMessage.audit("WebIe", "onPageFinished", "WebView dimensions: ${view?.width}x${view?.height}")
                
                // Tell the base class that the document has completed
                documentCompleted()
                
                // Now make the view visible
                // Only if we haven't expired
                if (!isExpired) {
                    // An item that has expired by the time loading finishes stays hidden.
                    webView?.visibility = View.VISIBLE
                } else {
                    LogMessage.audit("WebIe", "onPageFinished", "Expired by the time we've Navigated.")
                }
                
                // Point xiboIC at the embedded server
                view?.let {
                    try {
                        it.evaluateJavascript(ieCompatibilityScript, null)
                        val port = ApplicationSettings.default.embeddedServerPort
                        it.evaluateJavascript("if (typeof xiboIC !== 'undefined') { xiboIC.config({hostname:'localhost', port: $port}); }", null)
                    } catch (e: Exception) {
                        LogMessage.audit("WebIe", "onPageFinished", "Cannot invoke script: ${e.message}")
                    }
                }
                
                if (!hasLoaded) {
                    hasLoaded = true
                }
                super.onPageFinished(view, url)
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A sub-resource that fails (an image, a script) leaves the page itself shown
                if (request?.isForMainFrame == false) return
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LogMessage.error("WebIe", "onReceivedError", error?.description?.toString() ?: "Unknown error")
                } else {
                    LogMessage.error("WebIe", "onReceivedError", error?.toString() ?: "Unknown error")
                }
                
                // An error on the page itself switches the item to the 5 second fallback and
                // restarts its timer.
                webViewError = true
                duration = 5 // fallback duration
                restartTimer()
            }
        })
        
        LogMessage.info("WebIe", "ConfigureWebViewForIE", "WebView configured with IE compatibility settings")
    }
    
    /**
     * Make HTML Substitutions
     */
    override fun makeHtmlSubstitutions(cachedFile: String): String {
        var updatedCachedFile = cachedFile
        
        // The background is set up on the "body"
        var bodyStyle: String
        
        // An empty backgroundImage means only the colour is set.
        if (backgroundImage == "") {
            bodyStyle = "background-color:$backgroundColor;"
        } else {
            // With image bg.png, left 10 and top 20 this gives "background-position: 10px 20px;",
            // and the image is fixed and not repeated.
            bodyStyle = "background-image: url('$backgroundImage'); background-attachment:fixed; background-color:$backgroundColor; background-repeat: no-repeat; background-position: $backgroundLeft" + "px $backgroundTop" + "px;"
        }
        
        // Unlike WebEdge, the body style is always added. The image, colour and offsets come from
        // the media options, with a non-empty dictionary backgroundColor taking priority.
        updatedCachedFile = updatedCachedFile.replace("</head>", "<!--START_STYLE_ADJUST--><style type='text/css'>body {$bodyStyle}</style><!--END_STYLE_ADJUST--></head>")
        
        // IE-specific DOM fixes - add a meta tag at the beginning of head to ensure IE compatibility
        updatedCachedFile = updatedCachedFile.replace(
            "<head>",
            "<head>\n" +
            "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=11\" />\n" +
            "<!--[if IE]>\n" +
            "  <script type=\"text/javascript\">\n" +
            "    // IE specific polyfills\n" +
            "    if (!window.console) window.console = { log: function() {}, error: function() {} };\n" +
            "    if (!window.JSON) document.write('<script src=\"https://cdnjs.cloudflare.com/ajax/libs/json2/20160511/json2.min.js\"><\\/script>');\n" +
            "    if (!Array.prototype.indexOf) Array.prototype.indexOf=function(e){var t=this.length>>>0;var n=Number(arguments[1])||0;n=n<0?Math.ceil(n):Math.floor(n);if(n<0)n+=t;for(;n<t;n++){if(n in this&&this[n]===e)return n}return-1};\n" +
            "  </script>\n" +
            "<![endif]-->"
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
     * The listener is cleared and webView nulled before the base class stops, so a later html
     * update cannot reload a destroyed view.
     */
    override fun stopped() {
        // Null any listener for html updates
        htmlUpdatedListener = null
        
        // Stop the web view loading
        webView?.stopLoading()
        
        webView?.destroy()
        webView = null
        
        super.stopped()
    }
}
