/*
 * Plays one layout region as a FrameLayout that steps through a list of widget XML nodes, showing
 * one Media view at a time along with that widget's optional audio items. loadFromOptions must run
 * before start. start resets the sequence and calls startNext, which asks
 * setNextMediaNodeInOptions for the next in-date node, builds a Media from it, adds and renders
 * it, and then stops the previous one. Each Media reports back through listeners: an elapsed
 * duration drives mediaDurationElapsedEvent, which calls startNext again, and a completed stop
 * drives mediaStoppedEvent, which removes the view. navigateToWidget shows an out-of-sequence
 * widget held in navigatedMedia, which every stop and duration method here checks before
 * currentMedia.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import com.solvenor.digitalsignageplayer.logic.RegionOptions
import com.solvenor.digitalsignageplayer.logic.Schedule
import com.solvenor.digitalsignageplayer.logic.UnsafeFaultCodes
import com.solvenor.digitalsignageplayer.logic.UnsafeItemType
import com.solvenor.digitalsignageplayer.stats.StatManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.w3c.dom.Node

/**
 * schedule is used only when parsing nodes through Media.parseOptions.
 */
class Region(
    context: Context,
    private val schedule: Schedule
) : FrameLayout(context) {
    
    companion object {
        private const val TAG = "Region"
    }
    
    /**
     * Called once the stopping media reports it has stopped, when stopping it throws, or straight
     * away when stop() finds nothing playing.
     */
    interface OnRegionStoppedListener {
        fun onRegionStopped()
    }
    
    interface OnTriggerWebhookListener {
        fun onTriggerWebhook(triggerCode: String, sourceId: Int)
    }
    
    /**
     * Fired when the sequence wraps past its last node, and when starting the next widget fails
     * after an elapsed duration.
     */
    interface OnDurationElapsedListener {
        fun onDurationElapsed()
    }
    
    /**
     * Fired on every media duration elapse, before the next widget is chosen.
     */
    interface OnMediaExpiredListener {
        fun onMediaExpired()
    }
    
    var onRegionStoppedListener: OnRegionStoppedListener? = null
    var onTriggerWebhookListener: OnTriggerWebhookListener? = null
    var onDurationElapsedListener: OnDurationElapsedListener? = null
    var onMediaExpiredListener: OnMediaExpiredListener? = null
    
    /**
     * next and navigateToWidget post through this handler, so the media switch runs on the main
     * thread after the current call returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used only to launch adspace error reporting. The network calls inside it move to
     * Dispatchers.IO.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    
    // Region properties
    var id: String = ""
        private set
    /**
     * Null until loadFromOptions. While it is null, the dimension resets, loop check, stop
     * transition and unsafe-item report are skipped, and new media fall back to 100x100.
     */
    private var options: RegionOptions? = null
    var dimensions: Rect = Rect()
        private set
    /**
     * Same size as the region, but placed at the action coordinates given to loadFromOptions
     * instead of the region's own left and top.
     */
    var dimensionsForActions: Rect = Rect()
        private set
    
    // Media handling
    private var media: List<Node> = emptyList()
    /**
     * -1 means no node has been chosen yet. setNextMediaNodeInOptions pre-increments it, so the
     * first node examined after start is index 0.
     */
    private var currentSequence: Int = -1
    private var currentMediaOptions: MediaOptions? = null
    /**
     * The widget chosen by the normal sequence. It can still refer to a stopped view while
     * navigatedMedia is set.
     */
    private var currentMedia: Media? = null
    /**
     * Non-null while a navigated widget is showing. startNext stops it and clears it when the
     * sequence moves on.
     */
    private var navigatedMedia: Media? = null
    
    // Audio handling
    private var audioSequence: Int = 0
    
    // State tracking
    var isStopped: Boolean = false
        private set
    var isExpired: Boolean = false
        private set
    /**
     * Set from outside. Once true, startNext returns without starting anything and
     * mediaDurationElapsedEvent stops advancing.
     */
    var isLayoutExpired: Boolean = false
    private var dimensionsSet: Boolean = false
    /**
     * Set after a media has made the region fill the layout, so the next normal media restores the
     * configured size.
     */
    private var sizeResetRequired: Boolean = false
    /**
     * Seconds until the earliest future widget becomes valid. 0 means nothing has been recorded,
     * and the value is never reset back to 0.
     */
    private var widgetAvailableTtl: Int = 0
    /**
     * Number of nodes not rejected by the date check in the latest setNextMediaNodeInOptions pass.
     */
    private var countWidgetsInDate: Int = 0
    
    // Playtime for navigation
    private var currentPlaytime: Double = 0.0
    
    // Adspace exchange
    private var isLayoutAdspaceExchange: Boolean = false
    private val adspaceExchangeImpressionUrls: MutableList<String> = mutableListOf()
    private val adspaceExchangeErrorUrls: MutableList<String> = mutableListOf()
    
    var zIndex: Int = 0
    
    /**
     * The region stays WRAP_CONTENT until setDimensions installs sized params with margins.
     */
    init {
        // Set basic layout parameters
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
    
    /**
     * Example: left 100, top 50, width 640, height 360 gives dimensions Rect(100, 50, 740, 410).
     * The layout params are applied here and again on the first startNext.
     */
    fun loadFromOptions(
        id: String,
        options: RegionOptions,
        media: List<Node>,
        actionTop: Int,
        actionLeft: Int
    ) {
        // Rect takes right and bottom edges, so width and height are added to left and top.
        this.dimensions = Rect(options.left, options.top, options.left + options.width, options.top + options.height)
        this.dimensionsForActions = Rect(actionLeft, actionTop, actionLeft + options.width, actionTop + options.height)
        
        LogMessage.audit(TAG, "loadFromOptions", 
            "setDimensions for region ${id}: ${options.left}, ${options.top}, ${options.width}, ${options.height}")
        setDimensions(options.left, options.top, options.width, options.height)
        
        this.id = id
        this.options = options
        this.media = media
    }
    
    /**
     * Returns an empty string when neither a navigated nor a sequence widget exists.
     */
    fun getCurrentWidgetId(): String {
        return navigatedMedia?.id ?: currentMedia?.id ?: ""
    }
    
    /**
     * Resetting to -1 makes the node chosen by startNext index 0, or the first in-date node after
     * it.
     */
    fun start() {
        LogMessage.audit(TAG, "start", 
            "Starting region with ID: ${id}, media size: ${media.size}")
        isStopped = false
        currentSequence = -1
        startNext(0.0)
    }
    
    /**
     * Steps back two because startNext advances by one. From index 2 it goes to 0 and plays 1.
     * From index 0 it goes to -2, which wraps to size-2, so with 3 nodes it plays index 2. From
     * index 1 it goes to -1 and plays 0.
     */
    fun previous() {
        currentSequence -= 2
        if (currentSequence < -1) {
            currentSequence = media.size - 2
        }
        next()
    }
    
    /**
     * Leaves currentSequence alone; the posted startNext advances it by one. An exception from
     * startNext is not caught here.
     */
    fun next() {
        mainHandler.post {
            startNext(0.0)
        }
    }
    
    /**
     * Options are parsed against the region's current view size. A parse or creation failure is
     * logged and leaves the playing widget untouched. currentSequence is not changed, so the
     * normal sequence resumes where it left off.
     */
    fun navigateToWidget(node: Node) {
        LogMessage.audit(TAG, "navigateToWidget", "Navigating to widget in Region: ${id}")
        
        try {
            val options = Media.parseOptions(node, schedule, width.toDouble(), height.toDouble(), context)
            val media = createNextMediaNode(options)
            
            // Get current playtime
            currentPlaytime = currentMedia?.currentPlaytime() ?: 0.0
            
            mainHandler.post {
                try {
                    stopAudio()
                    // The new media is added and rendered before the old one is stopped, so the
                    // region is not left without a view in between.
                    startMedia(media, 0.0)
                    
                    // stopMedia returns Unit, so the elvis branch runs only when navigatedMedia is
                    // null. currentMedia keeps its reference after being stopped here.
                    navigatedMedia?.let { stopMedia(it) }
                    ?: currentMedia?.let { stopMedia(it) }
                    
                    navigatedMedia = media
                    
                    LogMessage.audit(TAG, "navigateToWidget", "Navigated to widget in Region: ${id}")
                } catch (e: Exception) {
                    LogMessage.error(TAG, "navigateToWidget", "Error: ${e.message}")
                }
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "navigateToWidget", "Error creating media: ${e.message}")
        }
    }
    
    /**
     * Changes whichever widget is on screen, preferring the navigated one. Nothing happens when no
     * widget exists.
     */
    fun extendCurrentWidgetDuration(duration: Int) {
        val currentMedia = navigatedMedia ?: this.currentMedia
        currentMedia?.extendDuration(duration)
    }
    
    fun setCurrentWidgetDuration(duration: Int) {
        val currentMedia = navigatedMedia ?: this.currentMedia
        currentMedia?.duration = duration
    }
    
    /**
     * Throws when no node can be started. mediaDurationElapsedEvent catches this; start and the
     * posted call in next do not. position applies only to the first attempt.
     */
    private fun startNext(position: Double) {
        LogMessage.audit(TAG, "startNext", 
            "Region ${id} starting next sequence ${currentSequence} at position ${position}")
        
        // Applies the configured size once per Region. It runs only if options has been loaded.
        if (!dimensionsSet) {
            options?.let {
                LogMessage.audit(TAG, "startNext", 
                    "Region ${id} setDimensions: ${it.left}, ${it.top}, ${it.width}, ${it.height}")
                setDimensions(it.left, it.top, it.width, it.height)
                dimensionsSet = true
            }
        }
        
        var countTries = 0
        var startPosition = position
        
        // Allows one attempt per node. With 3 nodes that all fail to create, attempts 1 to 3 each
        // continue, and the check at the top of the fourth pass throws.
        while (true) {
            // With an empty media list this throws on the first pass, before
            // setNextMediaNodeInOptions runs, so no unsafe item is recorded.
            if (countTries >= media.size) {
                throw IllegalArgumentException("Unable to set and start a media node")
            }
            
            countTries++
            
            if (countTries > 1) {
                startPosition = 0.0
            }
            
            val previousSequence = currentSequence
            // Stops the playing audio item through stopMedia. setNextMediaNodeInOptions then
            // detaches every audio item of the old options.
            stopAudio()
            
            if (!setNextMediaNodeInOptions()) {
                // No unsafe item is recorded for adspace exchange layouts, or for a region whose
                // only node has type ssp.
                if (!isLayoutAdspaceExchange && 
                    (media.size != 1 || getMediaType(media[0]) != "ssp")) {
                    
                    // Example: 3 nodes, all outside their dates, one of them valid in 90 seconds,
                    // gives countWidgetsInDate 0 and TTL 90. If any node passed the date check,
                    // for instance one that then failed to parse, the TTL is 60.
                    val faultTtl = if (countWidgetsInDate > 0) 60 else widgetAvailableTtl
                    options?.let { options ->
                        CacheManager.getInstance().addUnsafeItem(
                            UnsafeItemType.Region,
                            UnsafeFaultCodes.XlfNoContent,
                            options.layoutId,
                            options.regionId,
                            "There are no valid widgets inside one of the regions in this layout",
                            faultTtl
                        )
                    }
                }
                throw IllegalStateException("Unable to set any region media nodes")
            }
            
            // setNextMediaNodeInOptions can return true on a wrap without choosing a node.
            // Returning here keeps whatever is already showing.
            if (isLayoutExpired) return
            
            // Example: a single node at index 0 wraps back to 0. Without regionLoop the running
            // media simply continues instead of restarting. The same applies when only one node is
            // in date.
            if (currentSequence == previousSequence && options?.regionLoop != true) return
            
            val newMedia: Media
            try {
                // A true return that chose a node has just assigned currentMediaOptions, so it is
                // non-null here.
                newMedia = createNextMediaNode(currentMediaOptions!!)
            } catch (ex: Exception) {
                LogMessage.error(TAG, "startNext", 
                    "Unable to create new ${currentMediaOptions?.type} object: ${ex.message}")
                // A failed creation uses up one attempt; the next pass moves on to the following
                // node.
                continue
            }
            
            try {
                // Handle region size changes
                if (newMedia.regionSizeChangeRequired()) {
                    LogMessage.audit(TAG, "startNext", 
                        "newMedia region size change required for region ${id}")
                    options?.let {
                        LogMessage.audit(TAG, "startNext", 
                            "newMedia.regionSizeChangeRequired, region ${id} fills the layout")
                        // The region and the media fill the layout
                        setDimensions(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        newMedia.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        sizeResetRequired = true
                    }
                } else if (sizeResetRequired) {
                    LogMessage.audit(TAG, "startNext", 
                        "sizeResetRequired: Resetting region size for region ${id}")
                    options?.let {
                        LogMessage.audit(TAG, "startNext", 
                            "setDimensions for region ${id}: ${it.left}, ${it.top}, ${it.width}, ${it.height}")
                        setDimensions(it.left, it.top, it.width, it.height)
                        sizeResetRequired = false
                    }
                }
                
                LogMessage.audit(TAG, "startNext", 
                    "Calling start on media in regionId ${id}, position ${position}")
                // startPosition is 0 on every attempt after the first, even though the log shows
                // the requested position.
                startMedia(newMedia, startPosition)
            } catch (ex: Exception) {
                LogMessage.error(TAG, "startNext", 
                    "Unable to start new ${currentMediaOptions?.type} object: ${ex.message}")
                continue
            }
            
            // Stop navigated or current media
            navigatedMedia?.let {
                LogMessage.audit(TAG, "startNext", "Stopping navigated media in regionId ${id}")
                stopMedia(it)
                navigatedMedia = null
            } ?: currentMedia?.let {
                LogMessage.audit(TAG, "startNext", "Stopping current media in regionId ${id}")
                stopMedia(it)
                currentMedia = null
            }
            
            currentMedia = newMedia
            
            // Start widget stats
            currentMediaOptions?.let { options ->
                StatManager.getInstance().widgetStart(
                    newMedia.uniqueId,
                    options.scheduleId,
                    options.layoutId,
                    options.mediaId
                )
            }
            
            break
        }
    }
    
    /**
     * Returns true when currentMediaOptions holds the next in-date node, or when the sequence
     * wrapped while the layout is expired. Returns false when the list is empty or no node passes
     * parsing and the date check.
     */
    private fun setNextMediaNodeInOptions(): Boolean {
        if (media.isEmpty()) {
            LogMessage.audit(TAG, "setNextMediaNodeInOptions", "No media nodes to display")
            return false
        }
        
        // Dispose of any existing audio
        currentMediaOptions?.audio?.forEach { audio ->
            try {
                audio.onDurationElapsedListener = null
                audio.stop(false)
            } catch (e: Exception) {
                LogMessage.audit(TAG, "setNextMediaNodeInOptions", 
                    "Unable to dispose of audio item")
            }
        }
        currentMediaOptions?.clearAudio()
        
        var validNode = false
        var numAttempts = 0
        // Reset on every call, then decremented once for each node rejected by its dates.
        countWidgetsInDate = media.size
        
        // Example: starting after index 1 of 3 nodes, the pass examines 2, then wraps to 0, then
        // 1, and gives up after 3 rejections.
        while (numAttempts < media.size) {
            currentSequence++
            
            if (currentSequence >= media.size) {
                LogMessage.audit(TAG, "setNextMediaNodeInOptions", 
                    "Region ${id} Expired. Loop enabled: ${options?.regionLoop}, Layout expired: $isLayoutExpired")
                
                currentSequence = 0
                isExpired = true
                onDurationElapsedListener?.onDurationElapsed()
                
                if (isLayoutExpired) return true
            }
            
            val mediaNode = media[currentSequence]
            
            try {
                // The view's current width and height are used, and these are 0 before the first
                // layout pass.
                val mediaOptions = Media.parseOptions(mediaNode, schedule, width.toDouble(), height.toDouble(), context)
                currentMediaOptions = mediaOptions
                
                // Decorate with parent region options
                options?.let { regionOptions ->
                    mediaOptions?.decorateWithRegionOptions(regionOptions)
                }
            } catch (e: Exception) {
                // A parse failure uses up an attempt but does not reduce countWidgetsInDate.
                numAttempts++
                continue
            }
            
            val now = Date()
            currentMediaOptions?.let { options ->
                if (options.fromDt <= now && options.toDt > now) {
                    validNode = true
                } else {
                    LogMessage.audit(TAG, "setNextMediaNodeInOptions", "Widget outside from/to date")
                    numAttempts++
                    countWidgetsInDate--
                    
                    // If the widget becomes available in the future, record how long until then
                    if (options.fromDt > now) {
                        // Example: fromDt 90,500 ms ahead gives 90 seconds after integer division.
                        val secondsUntilAvailable = ((options.fromDt.time - now.time) / 1000).toInt()
                        // Keeps the smallest wait seen. A widget whose toDt has passed records
                        // nothing here.
                        widgetAvailableTtl = if (widgetAvailableTtl == 0) {
                            secondsUntilAvailable
                        } else {
                            min(widgetAvailableTtl, secondsUntilAvailable)
                        }
                    }
                }
            }
            
            if (validNode) break
        }
        
        if (!validNode) return false
        
        currentMediaOptions?.let { options ->
            LogMessage.audit(TAG, "setNextMediaNodeInOptions", "New media detected ${options.type}")
        }
        
        return true
    }
    
    /**
     * The new media has listeners attached but is not yet added to the view or rendered;
     * startMedia does that.
     */
    private fun createNextMediaNode(options: MediaOptions): Media {
        LogMessage.audit(TAG, "createNextMediaNode", 
            "Creating new media: ${options.type}, ${options.mediaId}")
        LogMessage.audit(TAG, "createNextMediaNode", 
            "Region ID: ${options.regionId}, Layout ID: ${options.layoutId}")
        LogMessage.audit(TAG, "createNextMediaNode", 
            "Media URI: ${options.uri}, duration: ${options.duration}")
        
        val newMedia = Media.create(options, context)
        
        // Size the media to the region's configured dimensions
        val regionWidth = this.options?.width ?: 100
        val regionHeight = this.options?.height ?: 100
        
        LogMessage.audit(TAG, "createNextMediaNode", 
            "View dimensions: ${width}x${height}")
        LogMessage.audit(TAG, "createNextMediaNode", 
            "Using options dimensions: ${regionWidth}x${regionHeight}")
        
        val layoutParams = LayoutParams(regionWidth, regionHeight)
        
        newMedia.layoutParams = layoutParams
        
        // Set duration if not set
        if (newMedia.duration == 0) {
            newMedia.duration = options.duration
        }
        
        if (isLayoutAdspaceExchange) {
            newMedia.setAdspaceExchangeImpressionUrls(adspaceExchangeImpressionUrls)
            newMedia.setAdspaceExchangeErrorUrls(adspaceExchangeErrorUrls)
        }
        
        // Set listeners
        newMedia.onDurationElapsedListener = object : Media.OnDurationElapsedListener {
            override fun onDurationElapsed(filesPlayed: Int) {
                mediaDurationElapsedEvent(filesPlayed)
            }
        }
        
        newMedia.onTriggerWebhookListener = object : Media.OnTriggerWebhookListener {
            override fun onTriggerWebhook(triggerCode: String, sourceId: Int) {
                onTriggerWebhookListener?.onTriggerWebhook(triggerCode, sourceId)
            }
        }
        
        // Set audio listeners
        options.audio.forEach { audio ->
            audio.onDurationElapsedListener = object : Media.OnDurationElapsedListener {
                override fun onDurationElapsed(filesPlayed: Int) {
                    audioDurationElapsedEvent(filesPlayed)
                }
            }
        }
        
        return newMedia
    }
    
    /**
     * addView comes first so the media belongs to the region before renderMedia runs.
     */
    private fun startMedia(media: Media, position: Double) {
        LogMessage.audit(TAG, "startMedia", "Starting media at position: $position")
        
        addView(media)
        media.requestLayout()
        
        // Once laid out, make sure the media isn't left with a zero size
        post {
            LogMessage.audit(TAG, "startMedia", 
                "Region actual size: ${width}x${height}, Media actual size: ${media.width}x${media.height}")
            // If the media view has zero dimensions, force it to match the region size
            if (media.width == 0 || media.height == 0) {
                LogMessage.audit(TAG, "startMedia", 
                    "Forcing media size to region size (${width}x${height})")
                media.layoutParams = LayoutParams(
                    width, height
                )
                media.requestLayout()
            }
        }
        
        media.renderMedia(position)
        // Each started media restarts its audio list from the first item.
        audioSequence = 1
        startAudio()
    }
    
    /**
     * audioSequence is 1-based. Once it passes the end of the list, nothing more plays. An empty
     * list plays nothing.
     */
    private fun startAudio() {
        currentMediaOptions?.let { options ->
            val audioList = options.audio
            if (audioSequence <= audioList.size) {
                val audio = audioList[audioSequence - 1]
                audio.renderMedia(0.0)
                addView(audio)
            }
        }
    }
    
    /**
     * Example: with 2 audio items and filesPlayed 1, sequence 1 becomes 2 and the second item
     * plays. At the next elapse it becomes 3, which is past the end, and the audio stops.
     */
    private fun audioDurationElapsedEvent(filesPlayed: Int) {
        // Dispose of current audio
        try {
            currentMediaOptions?.audio?.getOrNull(audioSequence - 1)?.let { audio ->
                stopMedia(audio)
            }
        } catch (ex: Exception) {
            LogMessage.audit(TAG, "audioDurationElapsedEvent", 
                "Unable to dispose audio: ${ex.message}")
        }
        
        // Move to next audio
        audioSequence += filesPlayed
        startAudio()
    }
    
    /**
     * Records stats, detaches the media's listeners, and asks it to stop. The view is removed
     * later in mediaStoppedEvent, or immediately if stopping throws.
     */
    private fun stopMedia(media: Media) {
        LogMessage.audit(TAG, "stopMedia", "${media.id} stopping, region stopped: $isStopped")
        
        try {
            // A failed media clears its pending stat and sends the adspace error URLs; a
            // successful one records a stop together with its impression URLs.
            if (media.isFailedToPlay) {
                StatManager.getInstance().widgetClearFailed(
                    media.uniqueId,
                    media.scheduleId,
                    media.layoutId,
                    media.id
                )
                
                reportAdspaceErrors(media.getAdspaceExchangeErrorUrls())
            } else {
                StatManager.getInstance().widgetStop(
                    media.uniqueId,
                    media.scheduleId,
                    media.layoutId,
                    media.id,
                    media.statsEnabled,
                    media.getAdspaceExchangeImpressionUrls()
                )
            }
            
            // Set listeners for when stopping is complete
            media.onMediaStoppedListener = object : Media.OnMediaStoppedListener {
                override fun onMediaStopped(media: Media) {
                    mediaStoppedEvent(media)
                }
            }
            
            // Nulled so that a media that is still finishing cannot advance the region or fire
            // webhooks.
            media.onDurationElapsedListener = null
            media.onTriggerWebhookListener = null
            
            // Override transition if we are stopping the region
            if (isStopped && !options?.transitionType.isNullOrEmpty()) {
                media.overrideTransitionOut(
                    options!!.transitionType,
                    options!!.transitionDuration,
                    options!!.transitionDirection
                )
            }
            
            media.stop(true)
        } catch (ex: Exception) {
            LogMessage.audit(TAG, "stopMedia", "Unable to stop: ${ex.message}")
            // If we can't stop this media, then give up and remove it
            removeView(media)
            if (isStopped) {
                onRegionStoppedListener?.onRegionStopped()
            }
        }
    }
    
    /**
     * Completes a stop started in stopMedia. The listener is nulled before stopped() and
     * removeView are called.
     */
    private fun mediaStoppedEvent(media: Media) {
        LogMessage.audit(TAG, "mediaStoppedEvent", media.id)
        
        // Cleanup
        media.onMediaStoppedListener = null
        media.stopped()
        removeView(media)
        
        // If the region is stopped then we should notify our listeners
        if (isStopped) {
            onRegionStoppedListener?.onRegionStopped()
        }
    }
    
    /**
     * Does nothing until startMedia has set audioSequence, or once the sequence has run past the
     * end of the list.
     */
    private fun stopAudio() {
        currentMediaOptions?.let { options ->
            val audioList = options.audio ?: return
            if (audioList.isEmpty() || audioSequence <= 0 || audioSequence > audioList.size) {
                return
            }
            
            try {
                stopMedia(audioList[audioSequence - 1])
            } catch (ex: Exception) {
                LogMessage.audit(TAG, "stopAudio", "Unable to dispose audio: ${ex.message}")
            }
        }
    }
    
    /**
     * Adjusts currentSequence so that the +1 in startNext lands on the right node, then starts it.
     */
    private fun mediaDurationElapsedEvent(filesPlayed: Int) {
        LogMessage.audit(TAG, "mediaDurationElapsedEvent", 
            "Media Elapsed: ${currentMediaOptions?.uri}")
        
        // Skip back 1 item if we are on a navigate to widget media
        if (navigatedMedia != null) {
            // Cheat by moving the sequence back one
            currentSequence--
        } else if (filesPlayed > 1) {
            // More than one file was played, so move the sequence on by the extra files
            currentSequence += filesPlayed - 1
        }
        
        // Listeners hear about the elapse even when the layout is expired and nothing new starts.
        onMediaExpiredListener?.onMediaExpired()
        
        if (isLayoutExpired) {
            LogMessage.audit(TAG, "mediaDurationElapsedEvent", "Layout Expired, not starting next")
            return
        }
        
        try {
            val startAt = if (navigatedMedia != null) currentPlaytime else 0.0
            startNext(startAt)
        } catch (e: Exception) {
            LogMessage.error(TAG, "mediaDurationElapsedEvent", "Error: ${e.message}")
            isExpired = true
            onDurationElapsedListener?.onDurationElapsed()
        }
    }
    
    /**
     * The margins give the region's position inside its parent. width and height can be
     * MATCH_PARENT values.
     */
    private fun setDimensions(left: Int, top: Int, width: Int, height: Int) {
        LogMessage.audit(TAG, "setDimensions", 
            "Setting Dimensions to W:$width, H:$height, ($left,$top)")
            
        val params = LayoutParams(width, height)
        params.leftMargin = left
        params.topMargin = top
        layoutParams = params
    }
    
    /**
     * isStopped is set first so that stopMedia applies the region transition and mediaStoppedEvent
     * notifies onRegionStoppedListener.
     */
    fun stop() {
        isStopped = true
        try {
            stopAudio()
            
            navigatedMedia?.let {
                stopMedia(it)
            } ?: currentMedia?.let {
                stopMedia(it)
            } ?: run {
                onRegionStoppedListener?.onRegionStopped()
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "stop", "Error stopping region: ${e.message}")
        }
    }
    
    /**
     * Drops both references without stopping the media or removing their views.
     */
    fun clear() {
        navigatedMedia = null
        currentMedia = null
    }
    
    /**
     * Marks the layout as adspace exchange and replaces the stored list. Media created after this
     * call receive it.
     */
    fun setAdspaceExchangeImpressionUrls(urls: List<String>) {
        isLayoutAdspaceExchange = true
        adspaceExchangeImpressionUrls.clear()
        adspaceExchangeImpressionUrls.addAll(urls)
    }
    
    /**
     * Replaces the stored list. The list reaches new media only when
     * setAdspaceExchangeImpressionUrls has also been called.
     */
    fun setAdspaceExchangeErrorUrls(urls: List<String>) {
        adspaceExchangeErrorUrls.clear()
        adspaceExchangeErrorUrls.addAll(urls)
    }
    
    /**
     * Sends one GET per non-empty URL, one after another. Each failure is logged and never reaches
     * the caller.
     */
    private fun reportAdspaceErrors(errorUrls: List<String>) {
        coroutineScope.launch {
            for (url in errorUrls) {
                if (url.isNotEmpty()) {
                    try {
                        // Formats the current time in ISO-8601 with milliseconds and offset,
                        // creating a new formatter for each URL. [ERRORCODE] is always filled with
                        // 405.
                        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date())
                        val processedUrl = url
                            .replace("[TIMESTAMP]", timestamp)
                            .replace("[ERRORCODE]", "405")
                        
                        // The blocking connection runs on the IO dispatcher; the loop resumes on
                        // Main after each request.
                        withContext(Dispatchers.IO) {
                            var connection: HttpURLConnection? = null
                            try {
                                // Simple HTTP GET request
                                connection = URL(processedUrl).openConnection() as HttpURLConnection
                                connection.connectTimeout = 10_000
                                connection.readTimeout = 10_000
                                connection.requestMethod = "GET"
                                
                                val responseCode = connection.responseCode
                                if (responseCode != HttpURLConnection.HTTP_OK) {
                                    LogMessage.error(TAG, "reportAdspaceErrors", 
                                        "Error response $responseCode from $processedUrl")
                                }
                            } catch (e: Exception) {
                                LogMessage.error(TAG, "reportAdspaceErrors", 
                                    "Failed to report error to $processedUrl: ${e.message}")
                            } finally {
                                connection?.disconnect()
                            }
                        }
                    } catch (e: Exception) {
                        LogMessage.error(TAG, "reportAdspaceErrors", 
                            "Failed to report error: ${e.message}")
                    }
                }
            }
        }
    }
    
    /**
     * Returns null when the node has no attributes or no type attribute, which makes the ssp
     * comparison in startNext false.
     */
    private fun getMediaType(node: Node): String? {
        return node.attributes?.getNamedItem("type")?.nodeValue
    }
}
