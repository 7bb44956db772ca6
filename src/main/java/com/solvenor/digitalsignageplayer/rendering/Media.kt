package com.solvenor.digitalsignageplayer.rendering

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import com.solvenor.digitalsignageplayer.adspace.Ad
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.MediaDictionary
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import com.solvenor.digitalsignageplayer.logic.Schedule

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.w3c.dom.Node

/**
 * Base class of media node-renderers
 */
open class Media : FrameLayout {
    // ------------------
    // --- Data Model ---
    // ------------------

    // Media Options
    val options: MediaOptions

    // --------------------------------
    // --- Configuration / Settings ---
    // --------------------------------
    private val TAG = "Media"   // Log output identifier

    // --- Public interface --- //
    var uniqueId: UUID  // Unique ID of the media unit
    var id: String
    var fileId: String
    var scheduleId: Int
    var layoutId: Int
    var statsEnabled : Boolean
    private var _duration: Int
    var duration: Int
        get() = _duration
        set(newDuration) {
            _duration = newDuration
            // Setting duration always goes through restartTimer. If no countdown has started yet,
            // this starts one at once from the full new value, and the later startTimer call in
            // renderMedia then returns early.
            restartTimer()      // Restart the timer to reflect the new duration
        }

    // --- Media State --- //
    var isAdspaceExchange = false       // Is this media part of an adspace-exchange partner?
    private val impressionUrls = mutableListOf<String>()
    private val errorUrls = mutableListOf<String>()
    var isFailedToPlay = false          // Did this media fail to play
    var isExpired = false               // Has the duration of this media elapsed?
    protected var timer: CountDownTimer? = null
    protected var startTick: Date? = null
    protected var filesPlayed = 1
    private var timerStarted = false

    // -----------------
    // --- Lifecycle ---
    // -----------------
    companion object {
        // --- Methods --- //
        /**
         * Create a new media unit
         *
         * @param options Configuration values for the media unit
         * @param context Android context within which to run
         */
        fun create(options: MediaOptions, context: Context): Media {
            val media: Media

            when (options.type) {
                "datasetview",
                "ticker",
                "text" -> media = WebMedia.getConfiguredWebMedia(context, options, true)
                "spacer" -> media = Spacer(context, options)
                "htmlpackage" -> {
                    // Allow pinch-to-zoom for web content.
                    options.isPinchToZoomEnabled = true
                    val webMedia = WebMedia.getConfiguredWebMedia(context, options, false)
                    webMedia.configureForHtmlPackage()
                    media = webMedia
                }
                "hls" -> {
                    media = WebEdge(context, options)
                }
                "audio" -> {
                    // The library path is prefixed here, so this mutates the caller's options.
                    // Passing the same options to create twice prefixes the path twice. localvideo
                    // keeps its uri as given.
                    options.uri = "${ApplicationSettings.default.libraryPath}${File.separator}${options.uri}"
                    media = Audio(context, options)
                }
                "flash" -> {
                    options.uri = "${ApplicationSettings.default.libraryPath}${File.separator}${options.uri}"
                    media = Flash(context, options)
                }
                "image" -> {
                    options.uri = "${ApplicationSettings.default.libraryPath}${File.separator}${options.uri}"
                    media = Image(context, options)
                }
                "video" -> {
                    options.uri = "${ApplicationSettings.default.libraryPath}${File.separator}${options.uri}"
                    media = Video(context, options)
                }
                "powerpoint" -> {
                    options.uri = "${ApplicationSettings.default.libraryPath}${File.separator}${options.uri}"
                    media = PowerPoint(context, options)

                }
                "embedded" -> {
                    // Allow pinch-to-zoom for web content.
                    options.isPinchToZoomEnabled = true
                    // The browser flag for embedded content is read from the raw text that
                    // parseOptions stored in options.text.
                    media = WebMedia.getConfiguredWebMedia(context, options, WebMedia.readBrowserType(options.text))
                }
                "webpage" -> {
                    // Allow pinch-to-zoom for web content.
                    options.isPinchToZoomEnabled = true
                    media = WebMedia.getConfiguredWebMedia(context, options, false)
                }
                "localvideo" -> media = Video(context, options)
                else -> {
                    // Any unknown type is still rendered as web content when render is "html".
                    // Otherwise creation fails. This includes an "ssp" node for which no ad was
                    // selected, because its type stays "ssp".
                    if (options.render == "html") {
                        media = WebMedia.getConfiguredWebMedia(context, options, true)

                    } else {
                        throw IllegalArgumentException("Not a valid media node type: " + options.type)
                    }
                }
            }

            // Adspace exchange URLs
            if (options.getAd() != null) {
                // The ad URLs are applied after construction. Setting the impression URLs also
                // marks the media as an adspace exchange item.
                media.setAdspaceExchangeImpressionUrls(options.getAd()!!.impressionUrls)
                media.setAdspaceExchangeErrorUrls(options.getAd()!!.errorUrls)
            }

            LogMessage.audit(
                "Media", "Create", "Created Media: " + media.javaClass.simpleName
            + " [" + options.mediaId + "] of type [" + options.type + "]"
            )

            return media
        }

        /**
         * Parse a media options node from layout XML
         *
         * @param node Options node to parse
         */
        fun parseOptions(
            node: Node,
            schedule: Schedule?,
            width: Double,
            height: Double,
            context: Context
        ): MediaOptions {
            var isUriProvided = false;

            // Load common attributes, then add Media Options specifics to the list
            val options = MediaOptions()

            // Parse the xml node to retrieve attributes
            val attributes = node.attributes

            // Update the mediaId
            options.mediaId = attributes.getNamedItem("id")?.nodeValue ?: UUID.randomUUID().toString()

            // Media Options
            options.type = attributes.getNamedItem("type")?.nodeValue ?: ""

            // For "ssp" the duration attribute is never read. When an ad is selected, it supplies
            // type, duration and file name instead. Its type then drives every later type check in
            // this method.
            if (options.type == "ssp") {
                // Get the partner
                var partner: String? = null
                val sspElements = node.childNodes
                for (i in 0..< sspElements.length) {
                    val sspElement = sspElements.item(i)
                    if (sspElement.nodeName == "options") {
                        // Get the partner
                        val optionsChildren = sspElement.childNodes
                        for (x in 0..< optionsChildren.length) {
                            val optionsChild = optionsChildren.item(x)
                            if (optionsChild.nodeName == "partner") {
                                // Only the first options child is searched, and the first partner
                                // element within it wins.
                                partner = optionsChild.textContent
                                break
                            }
                        }
                        break
                    }
                }

                if (partner.isNullOrEmpty() || schedule == null) {
                    // No partner selected or no schedule available
                } else { // Get the selected Ad for the provided size
                    val ad: Ad = schedule.getAd(width, height, true, partner)
                    options.type = ad.xiboType
                    options.duration = ad.getDuration()
                    options.uri = ad.getFileName()
                    // The ad's file name must not be overwritten by a uri element in the options
                    // node.
                    isUriProvided = true
                    options.setAd(ad)
                }
            } else { // Try to read every other duration
                // A missing or empty duration means 60. A non-numeric value throws
                // NumberFormatException out of this method.
                options.duration =
                    (attributes.getNamedItem("duration")?.nodeValue?.ifEmpty { null })?.toInt() ?: 60
            }

            // Implement content filter
            if(attributes.getNamedItem("fileId") != null){
                // An empty or non-numeric fileId throws NumberFormatException.
                options.fileId = attributes.getNamedItem("fileId")?.nodeValue?.toInt() ?: 0
                // With a fileId, the blocklist is checked by fileId. Without one, it is checked by
                // mediaId. The widget check below always uses mediaId.
                if (CacheManager.instance.isUnsafeMedia(options.fileId.toString())) {
                    LogMessage.info(
                        "Media",
                        "ParseOptions",
                        "MediaID [" + options.mediaId + "] has been blacklisted."
                    )
                    // Callers must catch this plain Exception to skip the widget.
                    throw Exception("Unsafe Media")
                }
            }else{
                if (CacheManager.instance.isUnsafeMedia(options.mediaId)) {
                    LogMessage.info(
                        "Media",
                        "ParseOptions",
                        "MediaID [" + options.mediaId + "] has been blacklisted."
                    )
                    throw Exception("Unsafe Media")
                }
            }
            if (CacheManager.instance.isUnsafeWidget(options.mediaId)) {
                LogMessage.info(
                    "Media",
                    "ParseOptions",
                    "widgetId [" + options.mediaId + "] has been blacklisted."
                )
                throw Exception("Unsafe Widget")
            }

            // Stat
            val enableStat = attributes.getNamedItem("enableStat")
            var statEnabled = true
            if (enableStat != null) {
                // Any value other than 1 disables stats, and a non-numeric value throws.
                val enableStatValue = attributes.getNamedItem("enableStat").nodeValue.toInt()
                statEnabled = enableStatValue == 1
            }
            options.isStatEnabled = statEnabled
            // Always reset here. create() turns pinch-to-zoom back on for webpage, embedded and
            // htmlpackage.
            options.isPinchToZoomEnabled = false

            options.render = attributes.getNamedItem("render")?.nodeValue ?: ""

            // From/To DT values
            try {
                val fromDt = attributes.getNamedItem("fromDt")
                LogMessage.audit("Media", "parseOptions", "fromDtAttr: " + fromDt?.nodeValue )

                // A missing fromDt means epoch and a missing toDt means the largest Date, so the
                // widget's window is unbounded on that side.
                options.fromDt = if(fromDt != null) parseDate(fromDt.nodeValue) else Date(0)
                val toDt = attributes.getNamedItem("toDt")
                options.toDt =if(toDt != null) parseDate(toDt.nodeValue) else Date(Long.MAX_VALUE)
            } catch (e: Exception) {
                LogMessage.error("Region", "parseOptions", "ParseOptionsForMediaNode: Unable to parse widget from/to dates: ${e.message}")
                // A parse failure on either date resets both to the unbounded window. If fromDt
                // fails, toDt is never read.
                options.fromDt = Date(0)
                options.toDt = Date(Long.MAX_VALUE)
            }

            // If we have no duration and are not a video or audio file and we did not provide a duration then use our application setting.
            if (options.duration == 0 && (options.type != "video" && options.type != "localvideo" && options.type != "audio")) {
                val timeout = ApplicationSettings.default.emptyLayoutDuration.toInt()
                // For example, emptyLayoutDuration 0 gives 10, and 25 gives 25.
                options.duration = if (timeout == 0) 10 else timeout
            }
            var updateIntervalProvided = false
            val childNodes = node.childNodes
            var i = 0
            var childNodesLength = childNodes.length
            while (i < childNodesLength) {
                val child = childNodes.item(i)
                // item(i) is non-null because i stays within the list length.
                if (child!!.nodeName != "options") {
                    i++
                } else {

                    // Process for each of the child nodes below our options node
                    val optionNodes = child.childNodes
                    var x = 0
                    val optionNodesLength = optionNodes.length
                    while (x < optionNodesLength) {
                        val option = optionNodes.item(x)

                        when (option.nodeName) {
                            "uri" -> if (!isUriProvided) {
                                // When an ad was selected above, this option is ignored.
                                options.uri = option.textContent
                            }

                            "direction" -> options.direction = option.textContent

                            "updateInterval" -> {
                                updateIntervalProvided = true
                                try {
                                    options.updateInterval = option.textContent.toInt()
                                } catch (e: Exception) {
                                    // A non-integer updateInterval becomes 3600. A missing one
                                    // gets the type-based default at the end of this method.
                                    options.updateInterval = 3600
                                    Log.d("Media", "Non integer updateInterval in XLF")
                                }
                            }

                            "copyright" -> options.copyrightNotice = option.textContent

                            "scrollSpeed" -> try {
                                // A non-integer scrollSpeed leaves the previous value unchanged.
                                options.scrollSpeed = option.textContent.toInt()
                            } catch (e: Exception) {
                                Log.d("Media", "Non integer scrollSpeed in XLF")
                            }

                            else -> {}
                        }

                        // Every child goes into the dictionary under its node name, including the
                        // ones handled above. DOM whitespace text nodes are stored under "#text".
                        options.dictionary.add(option.nodeName, option.textContent)
                        x++
                    }
                    i++
                }
            }

            // Retrieve any raw node elements
            for (i in 0..< childNodes.length) {
                val child: Node? = childNodes.item(i)
                if (child!!.nodeName == "raw") {
                    // Read the various options from this node
                    for (x in 0..< child.childNodes.length) {
                        val raw: Node = child.childNodes.item(x)

                        // embedHtml and text both write options.text, so the later node in
                        // document order wins.
                        when (raw.nodeName) {
                            "embedHtml" -> options.text = raw.textContent
                            "embedScript" -> options.javaScript = raw.textContent
                            "template" -> options.documentTemplate = raw.textContent
                            "text" -> options.text = raw.textContent
                        }
                    }
                }
            }

            if (options.type == "video" || options.type == "flash" || options.type == "image" || options.type == "powerpoint" || options.type == "audio" || options.type == "htmlpackage") {
                // The uri is still library-relative here, because create() adds the library path
                // later. This throws only when the uri is neither a valid path nor flagged unsafe
                // by CacheManager.
                if (!CacheManager.instance.isValidPath(options.uri) && !CacheManager.instance.isUnsafeMedia(options.uri)) {
                    throw Exception("Invalid Media")
                }
            }
            for (i in 0..< childNodes.length) {
                val child = childNodes.item(i)
                if (child!!.nodeName == "audio") {

                    // Create some audio objects
                    // Find the child audio nodes
                    for (x in 0..< child.childNodes.length) {
                        val audioNode = child.childNodes.item(x)

                        // Parse the audio options, create an audio object
                        val audioOptions = MediaOptions()
                        audioOptions.dictionary = MediaDictionary()
                        audioOptions.duration = 0
                        // Audio children are built directly rather than through create(), so the
                        // library path is prefixed here.
                        audioOptions.uri = ApplicationSettings.default.libraryPath + File.separator + audioNode.textContent

                        // Attributes
                        val xmlAttributes = audioNode.attributes

                        xmlAttributes?.getNamedItem("loop")?.let { loopAttr ->
                            audioOptions.dictionary.add("loop", loopAttr.nodeValue)
                            // A loop value of 1 makes the audio last as long as its parent. The
                            // parent's duration has already fallen back to a non-zero value unless
                            // the parent is video, local video or audio. Only those parents give
                            // Int.MAX_VALUE.
                            if (audioOptions.dictionary.get("loop", 0) == 1)
                                audioOptions.duration =
                                    if (options.duration == 0) Int.MAX_VALUE else options.duration
                        }

                        xmlAttributes?.getNamedItem("volume")?.let { volAttr ->
                            audioOptions.dictionary.add("volume", volAttr.nodeValue)
                        }

                        // Add the audio object to the overall options for the media.
                        options.audio.add(Audio(context, audioOptions))
                    }
                }
            }

            // UpdateInterval isn't provided so determine a good default and use that
            if (!updateIntervalProvided) {
                val useLowFreq = "webpage" == options.type || "text" == options.type
                // With no updateInterval element, webpage and text get Int.MAX_VALUE and
                // everything else gets 5.
                options.updateInterval = if (useLowFreq) Int.MAX_VALUE else 5
            }
            return options
        }

        /**
         * Parse a date expressed as a XML string value
         *
         * @param value Date expressed as an XML string
         */
        private fun parseDate(value: String): Date {
            // Formats are tried in order, in the device's default time zone. Locale.US keeps digit
            // and separator parsing independent of the device locale.
            for (format in listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")) {
                try {
                    val dateFormat = SimpleDateFormat(format, Locale.US)
                    // DateFormat.parse(String) may stop before the end of the text, so trailing
                    // characters such as a fraction or zone suffix are ignored.
                    return dateFormat.parse(value)
                } catch (_: Exception) {
                }
            }
            // Reaching here means neither format matched. parseOptions catches this and resets
            // both dates.
            throw Exception("Unable to parse date: $value")
        }
    }

    /**
     * Media renderer constructor
     *
     * @param context Device context within which the media renderer is running
     * @param options Configuration values for the renderer
     * @param attrs Android Xml attributes
     * @param defStyleAttr Default style attribute
     */
    @JvmOverloads
    constructor(context: Context, options: MediaOptions, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr)
    {
        this.options = options

        // Generate a unique ID for this media, we use this to ensure nothing clashes.
        this.uniqueId = UUID.randomUUID()

        this.id = options.mediaId
        // A fileId of 0 or less falls back to the mediaId.
        this.fileId = if (options.fileId > 0) options.fileId.toString() else options.mediaId
        this.scheduleId = options.scheduleId
        this.layoutId = options.layoutId
        this.statsEnabled = options.isStatEnabled
        this._duration = options.duration

        // Create a child frame filling this layout, on which the media is rendered

        val mediaSize = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT)
        val mediaScene = FrameLayout(context)

        mediaScene.layoutParams = mediaSize
        // This child frame is added first, so it sits beneath any views that subclasses add later.
        this.addView(mediaScene)
    }

    /**
     * Stop the media item being rendered, safely freeing-up the resources used
     *
     * @param shouldTransition Whether to use a visual transition of the object as a part of its removal from the display view
     */
    fun stop(shouldTransition: Boolean) {
        if(!shouldTransition) {
            stopped = true
            // Unlike the transition paths, this notifies even if the media is already stopped.
            onMediaStoppedListener?.onMediaStopped(this)
        }else{
            transitionOut();
        }

        // The countdown is cancelled on both paths, so no elapsed event follows a stop.
        timer?.cancel()
        timer = null
    }

    // -----------------------------
    // --- Public Interface / API ---
    // -----------------------------
    /**
     * Get Ad exchange impressions
     */
    fun getAdspaceExchangeImpressionUrls(): List<String> = impressionUrls

    /**
     * Get Ad exchange error URLs
     */
    fun getAdspaceExchangeErrorUrls(): List<String> = errorUrls

    /**
     * Render the media onto the frame buffer
     *
     * @param position The amount of time to advance the player by, expressed in seconds
     */
    open fun renderMedia(position: Double) {
        LogMessage.audit("Media", "RenderMedia",
            "Debug Info: id=" + id + ", options=" + options + ", position=" + position + ", startTick=" + startTick + ", stopped=" + stopped + ", duration=" + duration
        )

        // Record the time the render started
        if (startTick == null || position <= 0) startTick = Date()

        // This is cleared so the stop notification can fire again for this render.
        stopped = false

        // Set a finite timer to complete on
        startTimer(position)

        // Start the transition
        transitionIn()
    }

    /**
     * Fired when the media duration has elapsed
     */
    fun signalElapsedEvent() {
        isExpired = true
        LogMessage.audit("Media", "SignalElapsedEvent","Media Complete")
        // filesPlayed starts at 1 and is only changed by subclasses.
        onDurationElapsedListener?.onDurationElapsed(filesPlayed)
    }

    /**
     * Hook for subclasses, does nothing by default
     */
    open fun stopped() { }

    /**
     * Get the amount of time that has elapsed
     */
    fun currentPlaytime(): Double {
        startTick?.let {
            // The result is in seconds with millisecond precision, and 0.0 before the first
            // render.
            return (Date().time - it.time) / 1000.0
        }
        return 0.0
    }

    /**
     * Is a region size change required
     */
    open fun regionSizeChangeRequired(): Boolean {
        return false
    }

    /**
     * Extend the duration by the given number of seconds
     * @param additionalDuration Number of seconds to extend by.
     */
    fun extendDuration(additionalDuration: Int) {
        duration += additionalDuration
    }

    /**
     * Get the original width of the media, within the layout.
     */
    val widthIntended: Int
        get() = options.width

    /**
     * Get the original height of the media, within the layout.
     */
    val heightIntended: Int
        get() = options.height

    // ----------------------------
    // --- Private / Helper API ---
    // ----------------------------
    /**
     * Apply the configured inbound transition
     */
    fun transitionIn() {
        // Handle transition in
        val transIn: String = options.dictionary.get("transIn")

        if (transIn.isNullOrEmpty()) {
            // No inbound transition configured
        } else {
            // Transition durations are in milliseconds, with a default of 1000.
            val transInDuration: Int = options.dictionary.get("transInDuration", 1000)

            // Setup a transitionIn
            if (transIn == "fly") {
                val transInType: String = options.dictionary.get("transInDirection", "W")
                flyAnimation(transInType, transInDuration.toDouble(), true)
            } else if (transIn == "fadeIn") {
                // Alpha starts at 0, so the view is hidden until the fade begins.
                val animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
                animator.setDuration(transInDuration.toLong())
                animator.start()
            }
        }
    }

    /**
     * An exiting transition is requested, transition out and then stop afterwards
     */
    fun transitionOut() {
        // Handle transition out
        val transOut: String = options.dictionary.get("transOut")

        if (!transOut.isEmpty()) {
            // A fly transition defaults to direction E when leaving and W when entering.
            val transOutDuration: Int = options.dictionary.get("transOutDuration", 1000)

            LogMessage.audit("Media", "TransitionOut", "Media: " + id + ", Transition: " + transOut + ", Duration: " + transOutDuration)

            // Setup a transitionOut
            if (transOut == "fly") {
                val transOutType: String = options.dictionary.get("transOutDirection", "E")
                flyAnimation(transOutType, transOutDuration.toDouble(), false)
            } else if (transOut == "fadeOut") {
                val animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)

                animator.setDuration(transOutDuration.toLong())
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Fire the complete event
                        stopAnimationCompleted()
                    }
                })
                animator.start()
            }
        } else if (!stopped) {
            // No transition configured, so let the engine dispose of us
            stopped = true
            // With no transition configured, the stop is reported at once. The stopped guard keeps
            // repeated calls from reporting twice.
            this.onMediaStoppedListener?.onMediaStopped(this)
        }
    }

    /**
     * Set the media transition using the given parameters
     */
    fun overrideTransitionOut(type: String, duration: Int, direction: String) {
        // This must run before stop(true) to affect the outgoing transition.
        options.dictionary.replace("transOut", type)
        options.dictionary.replace("transOutDuration", duration.toString())
        options.dictionary.replace("transOutDirection", direction)
    }

    /**
     * Fired when the stop animation has completed, fire a stop event towards the media engine
     */
    private fun stopAnimationCompleted() {
        LogMessage.audit("Media", "StopAnimationCompleted", "Media: $id, Animation completed")

        // This guards against a second report, for example from stop(false) followed by an
        // animation end.
        if (!stopped) {
            stopped = true
            onMediaStoppedListener?.onMediaStopped(this)
        }
    }

    /**
     * Apply a flypast animation effect to the media object
     *
     * @param direction Direction with which to fly
     * @param duration  Duration of the animation, in milliseconds
     * @param inOut     Is the animation inbound or outward
     */
    private fun flyAnimation(direction: String, duration: Double, inOut: Boolean) {
        // Offsets are translations relative to the laid-out position, in the same units as the
        // player size. For example, N entering with playerHeight 1080 and top 100 moves
        // translationY from 980 to 100.
        val renderWidth = options.playerWidth
        val renderHeight = options.playerHeight
        val top = options.top
        val left = options.left
        var from = 0f
        var to = 0f

        when (direction) {
            "N" -> {
                if (inOut) {
                    from = (renderHeight - top).toFloat()
                    to = top.toFloat()

                } else {
                    from = top.toFloat()
                    to = -renderHeight.toFloat()
                }

                // Set the inbound and outgoing translation
                val animator =
                    ObjectAnimator.ofFloat(this, "translationY", from, to)

                animator.setDuration(duration.toLong())
                animator.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Notify once the outbound transition completes
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animator.start()
            }

            "S" -> {
                if (inOut) {
                    from = -(renderHeight - top).toFloat()
                    to = top.toFloat()
                } else {
                    from = -top.toFloat()
                    to = renderHeight.toFloat()
                }

                // Create our animation
                val animator =
                    ObjectAnimator.ofFloat(this, "translationY", from, to)

                animator.setDuration(duration.toLong())
                animator.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Notify once the outbound transition completes
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animator.start()
            }

            "E" -> {
                if (inOut) {
                    from = -(renderWidth - left).toFloat()
                    to = left.toFloat()
                } else {
                    // For example, with a width of 1920 and left 480, the view moves from -1440 to
                    // 1920. With left 0 it starts from 0.
                    from = -(if (left == 0) left else (renderWidth - left)).toFloat()
                    to = renderWidth.toFloat()
                }

                // Create our animation
                val animator =
                    ObjectAnimator.ofFloat(this, "translationX", from, to)

                animator.setDuration(duration.toLong())
                animator.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Notify once the outbound transition completes
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animator.start()
            }

            "W" -> {
                if (inOut) {
                    from = (renderWidth - left).toFloat()
                    to = left.toFloat()
                } else {
                    from = -left.toFloat()
                    to = -renderWidth.toFloat()
                }

                // Create the animation
                val animator =
                    ObjectAnimator.ofFloat(this, "translationX", from, to)

                animator.setDuration(duration.toLong())
                animator.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Notify once the outbound transition completes
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animator.start()
            }

            "NE" -> {
                var horizontalFrom = 0f
                var horizontalTo = 0f

                if (inOut) {
                    horizontalFrom = (renderWidth - left).toFloat()
                    horizontalTo = left.toFloat()

                    from = (renderHeight - top).toFloat()
                    to = top.toFloat()
                } else {
                    horizontalFrom = left.toFloat()
                    horizontalTo = renderWidth.toFloat()

                    from = top.toFloat()
                    to = -renderHeight.toFloat()
                }

                // Vertical Animation
                val animatorYDir = ObjectAnimator.ofFloat(
                    this,
                    "translationY",
                    from,
                    to
                )

                // Horizontal Animation
                val animatorXDir = ObjectAnimator.ofFloat(
                    this,
                    "translationX",
                    horizontalFrom,
                    horizontalTo
                )

                animatorYDir.setDuration(duration.toLong())
                animatorXDir.setDuration(duration.toLong())

                animatorYDir.setInterpolator(AccelerateDecelerateInterpolator())
                animatorXDir.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Fire the stop event once the horizontal animation ends
                    animatorXDir.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                // X starts before Y, and both run concurrently.
                animatorXDir.start()
                animatorYDir.start()
            }

            "NW" -> {
                var horizontalFrom = 0f
                var horizontalTo = 0f

                if (inOut) {
                    horizontalFrom = (renderWidth - left).toFloat()
                    horizontalTo = left.toFloat()

                    from = (renderHeight - top).toFloat()
                    to = top.toFloat()
                } else {
                    horizontalFrom = left.toFloat()
                    horizontalTo = -renderWidth.toFloat()

                    from = top.toFloat()
                    to = -renderHeight.toFloat()
                }

                // Vertical Animation
                val animatorYDir = ObjectAnimator.ofFloat(
                    this,
                    "translationY",
                    from,
                    to
                )

                // Horizontal Animation
                val animatorXDir = ObjectAnimator.ofFloat(
                    this,
                    "translationX",
                    horizontalFrom,
                    horizontalTo
                )

                animatorYDir.setDuration(duration.toLong())
                animatorXDir.setDuration(duration.toLong())

                animatorYDir.setInterpolator(AccelerateDecelerateInterpolator())
                animatorXDir.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Fire the stop event once the horizontal animation ends
                    animatorXDir.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animatorXDir.start()
                animatorYDir.start()
            }

            "SE" -> {
                var horizontalFrom = 0f
                var horizontalTo = 0f

                if (inOut) {
                    horizontalFrom = left.toFloat()
                    horizontalTo = left.toFloat()

                    from = -(renderHeight - top).toFloat()
                    to = top.toFloat()
                } else {
                    horizontalFrom = (renderWidth - left).toFloat()
                    horizontalTo = renderWidth.toFloat()

                    from = -(renderHeight - top).toFloat()
                    to = renderHeight.toFloat()
                }

                // Vertical Animation
                val animatorYDir = ObjectAnimator.ofFloat(
                    this,
                    "translationY",
                    from,
                    to
                )

                // Horizontal Animation
                val animatorXDir = ObjectAnimator.ofFloat(
                    this,
                    "translationX",
                    horizontalFrom,
                    horizontalTo
                )

                animatorYDir.setDuration(duration.toLong())
                animatorXDir.setDuration(duration.toLong())

                animatorYDir.setInterpolator(AccelerateDecelerateInterpolator())
                animatorXDir.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Fire the stop event once the horizontal animation ends
                    animatorXDir.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animatorXDir.start()
                animatorYDir.start()
            }

            "SW" -> {
                var horizontalFrom = 0f
                var horizontalTo = 0f

                if (inOut) {
                    horizontalFrom = (renderWidth - left).toFloat()
                    horizontalTo = left.toFloat()

                    from = -top.toFloat()
                    to = top.toFloat()
                } else {
                    horizontalFrom = left.toFloat()
                    horizontalTo = -renderWidth.toFloat()

                    from = -(renderHeight - top).toFloat()
                    to = renderHeight.toFloat()
                }

                // Vertical Animation
                val animatorYDir = ObjectAnimator.ofFloat(
                    this,
                    "translationY",
                    from,
                    to
                )

                // Horizontal Animation
                val animatorXDir = ObjectAnimator.ofFloat(
                    this,
                    "translationX",
                    horizontalFrom,
                    horizontalTo
                )

                animatorYDir.setDuration(duration.toLong())
                animatorXDir.setDuration(duration.toLong())

                animatorYDir.setInterpolator(AccelerateDecelerateInterpolator())
                animatorXDir.setInterpolator(AccelerateDecelerateInterpolator())

                if (!inOut) {
                    // Fire the stop event once the horizontal animation ends
                    animatorXDir.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Fire the complete event
                            stopAnimationCompleted()
                        }
                    })
                }
                animatorXDir.start()
                animatorYDir.start()
            }
        }
    }

    /**
     * Start a timer to count down on for the media to complete
     *
     * @param position The position in time to start the timer from, expressed as a double value (xx.xx)
     */
    protected fun startTimer(position: Double) {
        // timerStarted is private and nothing here clears it, so this body runs at most once per
        // instance. Later duration changes take effect only through restartTimer.
        if (timerStarted) return

        // Calculate the duration left
        if (duration <= 0) return // no media progress if the duration is 0 or less

        /**
         * Position will be > 0 when we want to display a video that has already played for (position)s
         * We use the same CountdownTimer but adjust the time up/down to take in to account how long the video/audio
         * has already played for.
         */
        val delta = (duration - position).toLong()

        Log.d(
            "Media",
                "StartTimer: duration = " + duration + ", position = " + position + ", Delta = " + delta
        )

        // Its possible that the delta rounds up to 0. In this case just set it to 1 so that the timer
        // works as expected
        var duration = if (delta <= 0) 1L else delta

        duration *= 1000

        // The interval equals the total, so onTick does no pacing work and only onFinish matters.
        timer = object : CountDownTimer(duration, duration) {
            override fun onTick(millisUntilFinished: Long) {
                // Does nothing with the default CountdownTimer configuration
            }

            // Duration has elapsed
            override fun onFinish() {
                timerTick()
            }
        }

        timer!!.start()

        timerStarted = true
    }

    /**
     * Restart the media timer countdown
     */
    protected fun restartTimer() {
        Log.d("Media", "Restarting Timer to $duration")

        // If the timer isn't started, kick it off
        if (!timerStarted) {
            startTimer(0.0)
        } else {
            // Cancel the running timer
            timer?.cancel();

            // Create a new timer
            timer = object : CountDownTimer(duration * 1000L, duration * 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Not used, only the finish is of interest
                }

                // Duration has elapsed
                override fun onFinish() {
                    timerTick()
                }
            }

            // Kick off the timer for the new duration
            timer?.start()
        }
    }

    /**
     * Timer has ticked, stop and notify
     */
    protected open fun timerTick() {
        // The timer is cancelled first so that a restart racing with the finish cannot produce a
        // second elapsed event from the same timer.
        timer?.cancel()

        signalElapsedEvent()
    }

    /**
     * Trigger the webhook created for this media node
     * @param triggerCode Potential webhook code
     */
    @Suppress("unused")
    protected open fun triggerWebhook(triggerCode: String) {
        var target = 0
        try {
            // A non-numeric id is reported as target 0.
            target = id.toInt()
        } catch (e: Exception) {
            // Non-numeric id, report 0
        }

        onTriggerWebhookListener?.onTriggerWebhook(triggerCode, target)
    }

    /**
     * Set Ad exchange impressions
     */
    fun setAdspaceExchangeImpressionUrls(urls: List<String>) {
        // This is set even for an empty list.
        isAdspaceExchange = true

        // Fill the impressions array
        impressionUrls.clear()
        // The given list is copied, so later changes to the caller's list have no effect here.
        impressionUrls.addAll(urls)
    }

    /**
     * Set the current error buffer for this media unit
     * @param urls List of error URLs
     */
    fun setAdspaceExchangeErrorUrls(urls: List<String>) {
        // Fill the error array
        errorUrls.clear()
        // The given list is copied, replacing any earlier error URLs.
        errorUrls.addAll(urls)
    }

    // ---------------------
    // --- Event Sources ---
    // ---------------------
    var onMediaStoppedListener: OnMediaStoppedListener? = null
    fun interface OnMediaStoppedListener {
        fun onMediaStopped(media: Media)
    }

    /**
     * The listener receives the filesPlayed count at the time the media elapses.
     */
    var onDurationElapsedListener: OnDurationElapsedListener? = null
    fun interface OnDurationElapsedListener {
        fun onDurationElapsed(filesPlayed: Int)
    }

    var onTriggerWebhookListener: OnTriggerWebhookListener? = null
    fun interface OnTriggerWebhookListener {
        fun onTriggerWebhook(triggerCode: String, sourceId: Int)
    }

    private var stopped = false
}
