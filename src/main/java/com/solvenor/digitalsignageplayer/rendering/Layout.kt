/*
 * Turns an XML layout document into a playable screen by scaling the design to the player view,
 * creating one Region child per region node and collecting the actions of the layout, its regions,
 * their media and its drawer widgets. A caller sets schedule, loads with loadFromFile (or
 * loadFromAd, which builds the XML itself), then calls start, stop and remove in that order.
 * Regions report back through listeners. When every region has expired, a non-overlay layout asks
 * the schedule for the next layout once. When every region has stopped, onLayoutStoppedListener is
 * posted. Drawer media stay outside the regions and are looked up by id for navigation or
 * shell-command execution.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.graphics.drawable.toDrawable

import com.solvenor.digitalsignageplayer.action.Action
import com.solvenor.digitalsignageplayer.adspace.Ad
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.RegionOptions
import com.solvenor.digitalsignageplayer.logic.Schedule
import com.solvenor.digitalsignageplayer.logic.ScheduleItem
import com.solvenor.digitalsignageplayer.logic.UnsafeFaultCodes
import com.solvenor.digitalsignageplayer.logic.UnsafeItemType
import com.solvenor.digitalsignageplayer.stats.StatManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.UUID

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * The outer view is positioned with margins to letterbox the scaled layout, and the inner
 * layoutScene holds the Region views at the scaled size.
 */
class Layout : FrameLayout {
    companion object {
        private const val TAG = "Layout Class"
    }

    /**
     * Library-relative path of the scaled background file; set only when the bitmap decoded, and
     * passed to regions as "" while null.
     */
    private var backgroundImage: String? = null

    /**
     * Posted to the UI thread once every region reports stopped; receives this layout.
     */
    var onLayoutStoppedListener: ((Layout) -> Unit)? = null
    /**
     * Set once all regions have expired; nothing in this class resets it.
     */
    var isExpired = false
    /**
     * Overlay layouts skip background setup and never request the next layout when they expire.
     */
    private var isOverlay = false
    private var isInterrupt = false
    var isRunning = false
    /**
     * Stops a second nextLayout request if further regions report elapsed durations; it is set
     * once and not cleared here.
     */
    private var isLayoutChanging = false

    var scheduleId = 0
    private var layoutId = 0

    /**
     * Design size read from the layout element; region coordinates in the XML are in this space
     * before scaling.
     */
    private var layoutWidth = 0.0
    private var layoutHeight = 0.0
    /**
     * Uniform scale from design space to player pixels, shared with every region through
     * RegionOptions.
     */
    private var scaleFactor = 1.0

    /**
     * False only when enableStat parses to the integer 0; handed to the stats layoutStop call.
     */
    private var isStatEnabled = true

    // Regions list
    private var regions: MutableList<Region> = mutableListOf()
    /**
     * Replaced on each load and then extended by region, media and drawer actions; the final list
     * is ordered by source priority.
     */
    var actions: MutableList<Action> = mutableListOf()
        private set

    /**
     * Direct media children of the first drawer element; they are not placed in any region and are
     * found by id on demand.
     */
    private var drawer: List<Node> = emptyList()

    /**
     * File modification time for file layouts, load time for ads; copied into every region's
     * options.
     */
    private var layoutModifiedTime: Date = Date()
    /**
     * Identifies this layout instance to StatManager, so layoutStart and layoutStop must use the
     * same value.
     */
    var uniqueId: UUID = UUID.randomUUID()

    var schedule: Schedule? = null
    var scheduleItem: ScheduleItem? = null

    /**
     * Full ARGB int; regions receive it as #RRGGBB with the alpha removed.
     */
    private var _backgroundColor: Int = Color.BLACK  // #000000 default
    val backgroundColor: Int get() = _backgroundColor
    private val layoutScene: FrameLayout


    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // Starts filling its parent; setDimensions later gives it the exact scaled size.
        layoutScene = FrameLayout(context).apply {
            layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        // Temporary; setDimensions replaces these params with margin params while loading.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(layoutScene)
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Parses the layout file, closing the stream even if parsing throws, and uses the file's
     * last-modified time as the layout date.
     */
    @Throws(Exception::class)
    fun loadFromFile(scheduleItem: ScheduleItem) {
        val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val xmlDocument = FileInputStream(scheduleItem.layoutFile).use { documentBuilder.parse(it) }
        
        loadFromFile(
            scheduleItem,
            xmlDocument,
            Date(File(scheduleItem.layoutFile).lastModified())
        )
    }

    @Throws(Exception::class)
    fun loadFromFile(scheduleItem: ScheduleItem, layoutXml: Document, modifiedDt: Date) {
        LogMessage.audit(
            TAG,
            "loadFromFile",
            "Loading layout from file ${scheduleItem.layoutFile} with id ${scheduleItem.id}"
        )
        this.scheduleItem = scheduleItem
        scheduleId = scheduleItem.scheduleId
        layoutId = scheduleItem.id
        isOverlay = scheduleItem.isOverlay
        isInterrupt = scheduleItem.isInterrupt()
        layoutModifiedTime = modifiedDt

        // Get layout dimensions
        val layoutNode = layoutXml.getElementsByTagName("layout").item(0) as Element
        LogMessage.audit(TAG, "loadFromFile", "Layout node found with id ${layoutNode.getAttribute("id")}")
        
        val layoutAttributes = layoutNode.attributes
        // A missing width or height falls back to 0, while a non-numeric value throws
        // NumberFormatException and aborts the load.
        layoutWidth = layoutAttributes.getNamedItem("width")?.nodeValue?.toDouble() ?: 0.0
        layoutHeight = layoutAttributes.getNamedItem("height")?.nodeValue?.toDouble() ?: 0.0
        // A missing or non-numeric enableStat leaves stats enabled.
        val isStatDisabled = layoutAttributes.getNamedItem("enableStat")?.nodeValue?.toIntOrNull() == 0
        isStatEnabled = !isStatDisabled

        // Calculate scale to fit screen
        var playerWidth = if (this.measuredWidth > 0) this.measuredWidth else layoutWidth.toInt()
        var playerHeight = if (this.measuredHeight > 0) this.measuredHeight else layoutHeight.toInt()
        val scale = min(playerWidth / layoutWidth, playerHeight / layoutHeight)
        scaleFactor = scale

        val backgroundWidth = (layoutWidth * scale).toInt()
        val backgroundHeight = (layoutHeight * scale).toInt()
        // Half the unused space on each axis centres the scaled layout; max keeps the offset from
        // going negative.
        val leftOverX = max(0.0, (playerWidth - backgroundWidth.toDouble()) / 2)
        val leftOverY = max(0.0, (playerHeight - backgroundHeight.toDouble()) / 2)

        LogMessage.audit(TAG, "loadFromFile", "setDimensions: leftOverX = $leftOverX, leftOverY = $leftOverY, backgroundWidth = $backgroundWidth, backgroundHeight = $backgroundHeight")
        setDimensions(leftOverX.toInt(), leftOverY.toInt(), backgroundWidth, backgroundHeight)

        LogMessage.audit(TAG, "loadFromFile", "Layout dimensions - width: $layoutWidth, height: $layoutHeight")
        LogMessage.audit(TAG, "loadFromFile", "Scale factor: $scaleFactor")
        LogMessage.audit(TAG, "loadFromFile", "Background dimensions - width: $backgroundWidth, height: $backgroundHeight")
        LogMessage.audit(TAG, "loadFromFile", "Layout positioned at ($leftOverX, $leftOverY)")

        // Set the background
        if (!isOverlay) {
            LogMessage.audit(TAG, "loadFromFile", "Setting up background for layout")
            // Background color
            _backgroundColor = Color.BLACK
            try {
                val bgcolorAttr = layoutAttributes.getNamedItem("bgcolor")?.nodeValue
                LogMessage.audit(TAG, "loadFromFile", "Background color attribute found: $bgcolorAttr")
                if (!bgcolorAttr.isNullOrEmpty()) {
                    // Expand #RGB to #RRGGBB
                    val colorStr = if (bgcolorAttr.startsWith("#") && bgcolorAttr.length == 4) {
                        "#${bgcolorAttr[1]}${bgcolorAttr[1]}${bgcolorAttr[2]}${bgcolorAttr[2]}${bgcolorAttr[3]}${bgcolorAttr[3]}"
                    } else if (bgcolorAttr.startsWith("#")) {
                        bgcolorAttr
                    } else {
                        "#$bgcolorAttr"
                    }
                    _backgroundColor = Color.parseColor(colorStr)
                    LogMessage.audit(TAG, "loadFromFile", "Background color set to ${_backgroundColor}")
                }
            } catch (e: Exception) {
                LogMessage.error(
                    TAG,
                    "loadFromFile",
                    "Invalid background color format, defaulting to black"
                )
                _backgroundColor = Color.BLACK
            }

            // Background image
            val bgimageAttr = layoutAttributes.getNamedItem("background")?.nodeValue
            if (!bgimageAttr.isNullOrEmpty()) {
                // The cached file name carries the target size, so each screen size gets its own
                // scaled copy, such as backgrounds/1080x607_name.
                val backgroundFilePath = "${ApplicationSettings.default.libraryPath}/backgrounds/${backgroundWidth}x${backgroundHeight}_${bgimageAttr}"
                
                try {
                    // The scaled file is generated only when absent. A generation failure is
                    // rethrown and caught here, leaving the layout without a background image.
                    if (!File(backgroundFilePath).exists()) {
                        generateBackgroundImage(bgimageAttr, backgroundWidth, backgroundHeight, backgroundFilePath)
                    }
                    
                    // The !! throws when decoding returns null; the catch logs it and
                    // backgroundImage stays unset.
                    background = BitmapFactory.decodeFile(backgroundFilePath)!!.toDrawable(resources)
                    backgroundImage = "/backgrounds/${backgroundWidth}x${backgroundHeight}_${bgimageAttr}"
                } catch (e: Exception) {
                    LogMessage.error(
                        "Layout",
                        "loadFromFile",
                        "Unable to set background: ${e.message}"
                    )
                }
            }
        }

        // Get all the actions for the layout: the search reaches every action in the document, so
        // only those whose source is the layout are kept; regions, widgets and drawer add theirs.
        try {
            val actionNodeList = layoutNode.getElementsByTagName("action")
            // Assigning rather than appending drops any actions from an earlier load; if parsing
            // fails, the previous list is kept.
            actions = Action.createFromXmlNodeList(actionNodeList).filter { it.source == "layout" }.toMutableList()
        } catch (e: Exception) {
            LogMessage.info("Layout", "loadFromFile", "unable to load actions. e = ${e.message}")
        }

        // Get all the regions and widgets to process
        val listRegions = layoutNode.getElementsByTagName("region")
        // Counts media anywhere in the document, drawer media included, so a drawer alone
        // satisfies the media check below.
        val countMedia = layoutXml.getElementsByTagName("media").length
        // Only element children named media are kept, which drops the whitespace text nodes
        // between them.
        drawer = layoutXml.getElementsByTagName("drawer").item(0)
                    ?.childNodes?.let { nodes ->
                            (0 until nodes.length)
                                .mapNotNull { nodes.item(it) }
                                .filter { it.nodeName == "media" }
                        } ?: emptyList()

        LogMessage.audit("Layout Class", "loadFromFile", "Found ${listRegions.length} regions and $countMedia media items")

        // Get all the actions for drawer widgets
        drawer.forEach { node ->
            try {
                // Drawer actions get a zero position and size; regionChangeToWidget later gives
                // the widget's actions the rectangle of the region showing it.
                actions.addAll(Action.createFromXmlNodeList(
                    (node as Element).getElementsByTagName("action"),
                    0,
                    0,
                    0,
                    0,
                    true
                ))
            } catch (e: Exception) {
                LogMessage.info("Layout", "loadFromFile", "unable to load drawer actions. e = ${e.message}")
            }
        }

        // The check runs after actions and the drawer are loaded. It records the layout as unsafe
        // with the cache manager and throws, so the caller must not play this layout.
        if (listRegions.length == 0 || countMedia == 0) {
            LogMessage.info(
                "Layout",
                "loadFromFile",
                "A layout with ${listRegions.length} regions and $countMedia media has been detected."
            )

            CacheManager.instance.addUnsafeItem(
                UnsafeItemType.Layout,
                UnsafeFaultCodes.XlfNoContent,
                layoutId,
                layoutId.toString(),
                "No Regions or Widgets"
            )

            throw Exception("Layout without any Regions or Widgets")
        }

        // Set up the base region options
        val baseRegionOptions = RegionOptions()
        baseRegionOptions.apply {
            this.layoutModifiedDate = layoutModifiedTime
            this.scheduleId = this@Layout.scheduleId
            this.layoutId = this@Layout.layoutId
            this.scaleFactor = this@Layout.scaleFactor
            // Masking drops the alpha byte, so 0xFF336699 becomes "#336699".
            this.backgroundColor = String.format("#%06X", 0xFFFFFF and this@Layout.backgroundColor)
            this.backgroundImage = this@Layout.backgroundImage ?: ""
        }

        // Highest z-index seen so far, used to number regions that give none.
        var maxZindex = 0

        // Process each region
        for (i in 0 until listRegions.length) {
            val regionNode = listRegions.item(i) as Element
            // A region is skipped only when it has no child nodes at all; whitespace text counts
            // as a child.
            if (regionNode.childNodes.length == 0) continue

            // Get region options
            val regionOptions = baseRegionOptions.copy()
            regionOptions.apply {
                regionId = regionNode.getAttribute("id")
                width = (regionNode.getAttribute("width").toDouble() * scaleFactor).toInt()
                height = (regionNode.getAttribute("height").toDouble() * scaleFactor).toInt()
                left = (regionNode.getAttribute("left").toDouble() * scaleFactor).toInt()
                top = (regionNode.getAttribute("top").toDouble() * scaleFactor).toInt()
                originalWidth = regionNode.getAttribute("width").toDouble().toInt()
                originalHeight = regionNode.getAttribute("height").toDouble().toInt()
                // The region's negated scaled position is stored; for example, left 960 gives
                // backgroundLeft -960.
                backgroundLeft = -left
                backgroundTop = -top
            }

            // Get any options for this region
            val optionsNode = (0 until regionNode.childNodes.length).map { regionNode.childNodes.item(it) }.firstOrNull { it.nodeName == "options" }
            if (optionsNode != null) {
                for (j in 0 until optionsNode.childNodes.length) {
                    val optionNode = optionsNode.childNodes.item(j)
                    when (optionNode.nodeName) {
                        "transitionType" -> regionOptions.transitionType = optionNode.textContent
                        "loop" -> regionOptions.regionLoop = optionNode.textContent == "1"
                        "transitionDuration" -> regionOptions.transitionDuration =
                            optionNode.textContent.toIntOrNull() ?: 2000

                        "transitionDirection" -> regionOptions.transitionDirection =
                            optionNode.textContent
                    }
                }
            }

            // Position on the player, not within the scene; region actions use it as their hit
            // rectangle origin.
            val absoluteLeft = leftOverX.toInt() + regionOptions.left
            val absoluteTop = leftOverY.toInt() + regionOptions.top

            // Check each media element for cyclePlayback
            val mediaNodes = processCycleBasedMedia(regionNode)

            // Get any actions for this region
            try {
                // Region actions get the region's absolute rectangle. The media loop scans only
                // the media chosen by processCycleBasedMedia, so actions of unchosen cycle members
                // are left out. A failure only logs and the region is still built.
                val actionNode = regionNode.getElementsByTagName("action")
                actions.addAll(Action.createFromXmlNodeList(
                    actionNode,
                    absoluteTop,
                    absoluteLeft,
                    regionOptions.width,
                    regionOptions.height
                ))

                for (mediaNode in mediaNodes) {
                    val actionNodeList = (mediaNode as Element).getElementsByTagName("action")
                    if (actionNodeList.length > 0) {
                        actions.addAll(
                            Action.createFromXmlNodeList(
                                actionNodeList,
                                absoluteTop,
                                absoluteLeft,
                                regionOptions.width,
                                regionOptions.height
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                LogMessage.info("Layout", "loadFromFile", "unable to load media actions. e = ${e.message}")
            }

            // Create the region and add it to the layout
            val region = Region(context, schedule ?: throw IllegalStateException("Schedule required")).apply {
                // A missing or non-integer zindex takes one above the highest so far; zindex 3
                // followed by a region without one gives 3 and then 4.
                zIndex = regionNode.getAttribute("zindex").toIntOrNull() ?: (maxZindex + 1)
                maxZindex = max(zIndex, maxZindex)

                // Each region callback is routed to a private handler below, which evaluates the
                // state of all regions together.
                onDurationElapsedListener = object : Region.OnDurationElapsedListener {
                    override fun onDurationElapsed() {
                        regionDurationElapsed()
                    }
                }

                onMediaExpiredListener = object : Region.OnMediaExpiredListener {
                    override fun onMediaExpired() {
                        regionMediaExpired()
                    }
                }

                onRegionStoppedListener = object : Region.OnRegionStoppedListener {
                    override fun onRegionStopped() {
                        regionStopped()
                    }
                }

                onTriggerWebhookListener = object : Region.OnTriggerWebhookListener {
                    override fun onTriggerWebhook(triggerCode: String, sourceId: Int) {
                        regionTriggerWebhook(triggerCode, sourceId)
                    }

                }

                loadFromOptions(regionOptions.regionId, regionOptions, mediaNodes, absoluteTop, absoluteLeft)
            }

            regions.add(region)
            // Views are added in document order; the later zIndex sort reorders only the regions
            // list, not the view order.
            layoutScene.addView(region)
        }

        // Sort actions and regions
        actions.sortBy { Action.priorityForActionSource(it.source) }
        regions.sortBy { it.zIndex }
    }

    /**
     * Returns the media a region should play this time. Non-cycle media pass through in document
     * order. Cycle media sharing a parentWidgetId form a group whose first member holds the
     * group's place, and that place is filled with one member chosen from the group's sequence and
     * play count persisted in ClientInfo.
     */
    private fun processCycleBasedMedia(regionNode: Element): List<Node> {
        val parsedMedia = mutableMapOf<String, MutableList<Node>>()
        parsedMedia["flat"] = mutableListOf()

        // Matches descendant media elements at any depth under the region, in document order.
        val mediaNodeList = regionNode.getElementsByTagName("media")
        for (i in 0 until mediaNodeList.length) {
            val media = mediaNodeList.item(i) as Element
            val isCyclePlayback = media.getAttribute("cyclePlayback") == "1"

            if (isCyclePlayback) {
                var groupKey = "0"
                val parentWidgetId = media.getAttribute("parentWidgetId")
                if (parentWidgetId != null) {
                    groupKey = parentWidgetId
                }

                // Only the group's first member enters the flat list, as the single slot that the
                // whole group fills.
                if (!parsedMedia.containsKey(groupKey)) {
                    parsedMedia[groupKey] = mutableListOf()
                    parsedMedia["flat"]?.add(media)
                }

                parsedMedia[groupKey]?.add(media)
            } else {
                parsedMedia["flat"]?.add(media)
            }
        }

        val mediaNodes = mutableListOf<Node>()

        parsedMedia["flat"]?.forEach { mediaNode ->
            val media = mediaNode as Element
            val isCyclePlayback = media.getAttribute("cyclePlayback") == "1"

            if (isCyclePlayback) {
                val groupKey = media.getAttribute("parentWidgetId") ?: "0"
                val isRandom = media.getAttribute("isRandom") == "1"
                // A missing or non-integer playCount means each member is shown once before the
                // sequence moves on.
                val playCount = media.getAttribute("playCount")?.toIntOrNull() ?: 1

                var currentSequence = ClientInfo.instance.getWidgetGroupSequence(groupKey)

                // Check playcount
                val currentPlayCount = ClientInfo.instance.getWidgetGroupPlaycount(groupKey)

                // Example: a group of 3 with stored sequence 1, playCount 2 and stored play count
                // 2 moves to (1+1)%3 = 2 and shows member 2. With a stored play count of 1, the
                // count is incremented instead and member 1 is shown again. A random pick may land
                // on the same index.
                if (currentPlayCount >= playCount) {
                    // Move to next
                    if (isRandom) {
                        // Random order - pick a random index in the group
                        currentSequence = Random.nextInt(0, parsedMedia[groupKey]!!.size)
                    } else {
                        // Ordered
                        currentSequence = (currentSequence + 1) % parsedMedia[groupKey]!!.size
                    }
                    ClientInfo.instance.setWidgetGroupSequence(groupKey, currentSequence)
                } else {
                    // Increase playcount
                    ClientInfo.instance.incrementWidgetGroupPlaycount(groupKey)
                }

                // A sequence stored while the group was larger wraps into the group as it is now
                mediaNodes.add(parsedMedia[groupKey]!![currentSequence % parsedMedia[groupKey]!!.size])
            } else {
                mediaNodes.add(mediaNode)
            }
        }

        return mediaNodes
    }

    /**
     * The stats start is recorded before any region starts, and isRunning becomes true only after
     * every region's start call has returned.
     */
    fun start() {
        LogMessage.audit(TAG, "start", "Starting layout: $uniqueId")

        StatManager.getInstance().layoutStart(uniqueId, scheduleId, layoutId)

        for (region in regions) {
            LogMessage.audit(TAG, "start", "Starting region: ${region.id}")
            region.start()
        }

        isRunning = true
    }

    fun stop() {
        LogMessage.trace("Layout", "stop", "Stopping: $uniqueId")
        // The duration is rounded up before caching, so 12.2 is recorded as 13.
        val duration = StatManager.getInstance().layoutStop(uniqueId, scheduleId, layoutId, isStatEnabled)
        
        CacheManager.instance.recordLayoutDuration(layoutId, ceil(duration).toInt())

        // A region whose stop throws is removed from the scene, and the loop goes on stopping the
        // others.
        synchronized(regions) {
            // Clear out any media elements that are running
            for (region in regions) {
                try {
                    region.stop()
                } catch (e: Exception) {
                    LogMessage.info("Layout", "stop","Error stopping region: ${e.message}")
                    layoutScene.removeView(region)
                }
            }
        }

        isRunning = false

        // Plays per hour are counted only when a positive limit exists. With a limit of 4, the
        // fourth stop reaches 4 >= 4 and wakes the schedule manager.
        if (scheduleItem != null && scheduleItem!!.maxPlaysPerHour > 0) {
            CacheManager.instance.incrementPlaysPerHour(scheduleId)

            if (CacheManager.instance.getPlaysPerHour(scheduleId) >= scheduleItem!!.maxPlaysPerHour) {
                LogMessage.trace(
                    "Layout",
                    "stop",
                    "Waking up schedule manager as max plays per hour exceeded"
                )
                schedule?.wakeUpScheduleManager()
            }
        }
    }

    /**
     * Detaches every region and clears its listeners, so late region callbacks no longer reach
     * this layout. Afterwards the regions list is empty and the layout must be loaded again before
     * it can play.
     */
    fun remove() {
        LogMessage.audit("Layout", "remove", "Remove: $uniqueId")
        if (regions.isEmpty()) return

        synchronized(regions) {
            // Clear out any media elements that are running
            for (region in regions) {
                try {
                    region.clear()
                    region.onDurationElapsedListener = null
                    region.onMediaExpiredListener = null
                    region.onRegionStoppedListener = null
                    region.onTriggerWebhookListener = null
                    layoutScene.removeView(region)
                } catch (e: Exception) {
                    LogMessage.info("Layout", "remove", "Error removing region: ${e.message}")
                }
            }

            regions.clear()
        }
    }

    /**
     * The region navigation calls below do nothing when no region has the given id.
     */
    fun regionNext(regionId: String) {
        getRegionById(regionId)?.next()
    }

    fun regionPrevious(regionId: String) {
        getRegionById(regionId)?.previous()
    }

    fun regionExtend(regionId: String, duration: Int) {
        getRegionById(regionId)?.extendCurrentWidgetDuration(duration)
    }

    fun regionSetDuration(regionId: String, duration: Int) {
        getRegionById(regionId)?.setCurrentWidgetDuration(duration)
    }

    /**
     * Throws NumberFormatException for a non-numeric widgetId and an exception when the drawer
     * lacks it. After navigating, that widget's drawer actions take the region's hit rectangle.
     */
    fun regionChangeToWidget(regionId: String, widgetId: String) {
        val region = getRegionById(regionId) ?: return

        val widgetNode = getWidgetFromDrawer(widgetId.toInt())
        region.navigateToWidget(widgetNode)

        // Update any widget actions
        actions
            .filter { it.isDrawer && it.source == "widget" && it.sourceId.toString() == widgetId }
            .forEach { it.rect = region.dimensionsForActions.toRectF() }
    }

    /**
     * Returns the first region in zIndex order whose current widget matches, or null.
     */
    fun getRegionIdByActiveWidgetId(widgetId: String): String? {
        val region = regions.firstOrNull { it.getCurrentWidgetId() == widgetId }
        return region?.id
    }

    fun isWidgetIdPlaying(widgetId: String): Boolean {
        return regions.any { it.getCurrentWidgetId() == widgetId }
    }

    /**
     * Hit-tests truncated coordinates against each region's action rectangle; Rect.contains
     * includes left and top but excludes right and bottom, so overlapping regions can all match.
     */
    fun getCurrentWidgetIdForRegion(x: Float, y: Float): List<String> {
        return regions
            .filter { it.dimensionsForActions.contains(x.toInt(), y.toInt()) }
            .map { it.getCurrentWidgetId() }
            .toList()
    }

    /**
     * Only drawer widgets of type shellcommand are accepted; anything else, or a missing id,
     * throws before any work is posted.
     */
    fun executeWidget(widgetId: Int, context: Context) {
        LogMessage.audit("Layout", "executeWidget", "Executing widgetId: $widgetId")

        val widget = getWidgetFromDrawer(widgetId) as Element
        if (widget.getAttribute("type") != "shellcommand") {
            throw Exception("Widget not a shell command. widgetId: $widgetId")
        }

        // On the UI thread the media is built, rendered once and stopped straight away without
        // being added to any region.
        post {
            val media = Media.create(Media.parseOptions(widget, schedule, 0.0, 0.0, context), context)
            media.renderMedia(0.0)
            media.stop(false)
        }
    }

    /**
     * Treats any lookup failure as absence.
     */
    fun hasWidgetIdInDrawer(widgetId: Int): Boolean {
        return try {
            getWidgetFromDrawer(widgetId)
            true
        } catch (e: Exception) {
            false
        }
    }

    @Throws(Exception::class)
    fun loadFromAd(scheduleItem: ScheduleItem, ad: Ad) {
        // This view is measured but not laid out yet, so the ad takes its measured size
        val width = measuredWidth
        // Builds a one-region, one-media layout at the view's own size, so a measured view loads
        // at scale 1. Stats are disabled, the region id is fixed, and the media id is random on
        // each call.
        val height = measuredHeight
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val layout = xml.createElement("layout")
        layout.setAttribute("width", width.toString())
        layout.setAttribute("height", height.toString())
        layout.setAttribute("bgcolor", "#000000")
        layout.setAttribute("enableStat", "0")

        val region = xml.createElement("region").apply {
            setAttribute("id", "axe")
            setAttribute("width", width.toString())
            setAttribute("height", height.toString())
            setAttribute("top", "0")
            setAttribute("left", "0")
        }

        val media = xml.createElement("media").apply {
            setAttribute("type", ad.xiboType)
            setAttribute("id", UUID.randomUUID().toString())
            setAttribute("duration", ad.getDuration().toString())
            setAttribute("enableStat", "0")
        }

        val optionsNode = xml.createElement("options")
        val uriNode = xml.createElement("uri").apply {
            textContent = ad.getFileName()
        }
        optionsNode.appendChild(uriNode)
        media.appendChild(optionsNode)
        region.appendChild(media)
        layout.appendChild(region)
        xml.appendChild(layout)

        loadFromFile(scheduleItem, xml, Date())

        // regions[0] exists because a successful load built the single region; the ad's impression
        // and error URLs go to it.
        regions[0].setAdspaceExchangeImpressionUrls(ad.impressionUrls)
        regions[0].setAdspaceExchangeErrorUrls(ad.errorUrls)
    }

    private fun getRegionById(regionId: String): Region? {
        return regions.firstOrNull { it.id == regionId }
    }

    /**
     * Compares ids as integers, so drawer media whose id is not an integer never match.
     */
    @Throws(Exception::class)
    private fun getWidgetFromDrawer(widgetId: Int): Node {
        return drawer.firstOrNull { node ->
            node is Element && node.getAttribute("id").toIntOrNull() == widgetId
        } ?: throw Exception("Drawer does not contain a Widget with widgetId $widgetId")
    }

    /**
     * Margins place the outer view at the letterbox offset, and the inner scene is pinned
     * top-start at exactly the scaled size; in the portrait example, a 1080x607 view at (0, 656).
     */
    private fun setDimensions(left: Int, top: Int, width: Int, height: Int) {
        LogMessage.audit("Layout", "setDimensions", "Setting Dimensions to W:$width, H:$height, ($left,$top)")
        
        layoutParams = ViewGroup.MarginLayoutParams(width, height).apply {
            setMargins(left, top, 0, 0)
        }

        layoutScene.layoutParams = LayoutParams(width, height).apply {
            gravity = Gravity.TOP or Gravity.START
        }
    }

    /**
     * Reads the original image from the library root, scales it with filtering to the target size
     * and writes it as JPEG at quality 100, creating the backgrounds folder if needed. Any failure
     * is logged and rethrown to the caller.
     */
    private fun generateBackgroundImage(fileName: String, width: Int, height: Int, outputPath: String) {
        try {
            LogMessage.audit("Layout", "generateBackgroundImage", "Generating background image. Output: $outputPath")
            val imagePath = "${ApplicationSettings.default.libraryPath}/$fileName"
            
            val inputBitmap = BitmapFactory.decodeFile(imagePath)
            val outputBitmap = Bitmap.createScaledBitmap(inputBitmap, width, height, true)
            
            File(outputPath).parentFile?.mkdirs()
            FileOutputStream(outputPath).use { out ->
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            
            inputBitmap.recycle()
            outputBitmap.recycle()
        } catch (e: Exception) {
            LogMessage.error("Layout", "generateBackgroundImage", "Failed to generate background: ${e.message}")
            throw e
        }
    }

    /**
     * Runs whenever any region's duration elapses, but acts only once every region reports
     * expired. An overlay is then only marked expired, while a normal layout flags its regions and
     * requests the next layout once.
     */
    private fun regionDurationElapsed() {
        LogMessage.audit("Layout", "regionDurationElapsed", "Region elapsed")
        if (isLayoutChanging) {
            LogMessage.audit("Layout", "regionDurationElapsed", "Already changing layout")
            return
        }

        val allExpired = regions.all { it.isExpired }
        LogMessage.audit("Layout", "regionDurationElapsed", "All regions expired: $allExpired, Overlay: $isOverlay")

        if (allExpired) {
            isExpired = true

            if (!isOverlay) {
                // Tell all the regions that the layout is expired
                for (region in regions) {
                    region.isLayoutExpired = true
                }

                LogMessage.audit("Layout", "regionDurationElapsed", "All regions expired. Raising next layout event.")

                // Move to the next layout
                isLayoutChanging = true
                schedule?.nextLayout()
            }
        }
    }

    /**
     * Only logs; media expiry changes no layout state.
     */
    private fun regionMediaExpired() {
        LogMessage.audit("Layout", "regionMediaExpired", "Media elapsed")
    }

    /**
     * Acts only when every region reports stopped; posting defers the listener until after the
     * current region callback has returned.
     */
    private fun regionStopped() {
        LogMessage.audit("Layout", "regionStopped", "Region stopped")
        if (regions.all { it.isStopped }) {
            LogMessage.audit("Layout", "regionStopped", "All regions stopped")
            post {
                onLayoutStoppedListener?.invoke(this)
            }
        }
    }

    /**
     * Forwards the trigger code and source id to the schedule's embedded server handler; does
     * nothing while schedule is null.
     */
    private fun regionTriggerWebhook(triggerCode: String, sourceId: Int) {
        schedule?.embeddedServerOnTriggerReceived(triggerCode, sourceId)
    }

    private fun Rect.toRectF() = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /**
     * Copies only the layout-wide and transition fields; region id, size and position are set per
     * region after copying.
     */
    private fun RegionOptions.copy() = RegionOptions().also { new ->
        new.playerWidth = playerWidth
        new.playerHeight = playerHeight
        new.layoutModifiedDate = layoutModifiedDate
        new.scheduleId = scheduleId
        new.layoutId = layoutId
        new.scaleFactor = scaleFactor
        new.backgroundColor = backgroundColor
        new.backgroundImage = backgroundImage
        new.regionLoop = regionLoop
        new.transitionType = transitionType
        new.transitionDuration = transitionDuration
        new.transitionDirection = transitionDirection
    }
}
