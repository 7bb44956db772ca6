package com.solvenor.digitalsignageplayer.logic

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import com.solvenor.digitalsignageplayer.action.Action
import com.solvenor.digitalsignageplayer.action.LayoutChangePlayerAction
import com.solvenor.digitalsignageplayer.action.OverlayLayoutPlayerAction
import com.solvenor.digitalsignageplayer.action.ScheduleCommand
import com.solvenor.digitalsignageplayer.adspace.Ad
import com.solvenor.digitalsignageplayer.adspace.AdspaceNoAdException
import com.solvenor.digitalsignageplayer.adspace.ExchangeManager
import com.solvenor.digitalsignageplayer.helpers.GeoHelper
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.text.Charsets

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class ScheduleManager(context: Context, private val _location: String) {

    private var contextRef: WeakReference<Context> = WeakReference(context)

    private var locationListener: LocationListener? = null
    private var locationManager: LocationManager? = null

    init {
        // The player's location, for geo-fenced schedule items and actions
        initializeLocationManager()
    }

    interface OnNewScheduleAvailableListener {
        fun onNewScheduleAvailable()
    }

    interface OnRefreshScheduleListener {
        fun onRefreshSchedule()
    }

    interface OnScheduleManagerCheckCompleteListener {
        fun onScheduleManagerCheckComplete()
    }

    var refreshSchedule: Boolean
        get() = _refreshSchedule
        set(value) {
            // Writes take the lock, but the getter reads without it.
            _locker.lock()
            try {
                _refreshSchedule = value
            } finally {
                _locker.unlock()
            }
        }

    private val _layoutChangeActions = mutableListOf<LayoutChangePlayerAction>()

    private val _overlayLayoutActions = mutableListOf<OverlayLayoutPlayerAction>()

    private val _layoutSchedule = mutableListOf<ScheduleItem>()
    private val _commands = mutableListOf<ScheduleCommand>()
    private val _overlaySchedule = mutableListOf<ScheduleItem>()
    private val _invalidSchedule = mutableListOf<ScheduleItem>()
    private val _actionsSchedule = mutableListOf<Action>()
    private var _lastScreenShotDate: Date = Date(0)
    private var _forceStop: Boolean = false
    /**
     * Written from other threads by stop and runNow and polled by the sleep loop in run, so it
     * must be volatile.
     */
    @Volatile
    private var _waitSignal: Boolean = false // Signal to wake up from wait
    private var _refreshSchedule: Boolean = false // Local refresh schedule flag
    private var _onNewScheduleAvailableListener: OnNewScheduleAvailableListener? = null
    private var _onRefreshScheduleListener: OnRefreshScheduleListener? = null
    private var _onScheduleManagerCheckCompleteListener: OnScheduleManagerCheckCompleteListener? = null

    private val exchangeManager: ExchangeManager = ExchangeManager()

    /**
     * Starts as the splash item until the first parse replaces it.
     */
    var currentDefaultLayout: ScheduleItem = ScheduleItem.splash()
        private set

    /**
     * Replaced by a new list on each tick, so a caller holding the old reference keeps the old
     * snapshot.
     */
    var currentSchedule: MutableList<ScheduleItem> = mutableListOf()
        private set

    var currentOverlaySchedule: MutableList<ScheduleItem> = mutableListOf()
        private set

    var currentActionsSchedule: MutableList<Action> = mutableListOf()
        private set

    /**
     * Initialize location manager for GPS location updates
     */
    private fun initializeLocationManager() {
        try {
            val context = contextRef.get()
            locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    handleLocationChanged(location)
                }
                
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    LogMessage.info(TAG, "onStatusChanged", "Location provider status changed: $provider, status: $status")
                }
                
                override fun onProviderEnabled(provider: String) {
                    LogMessage.info(TAG, "onProviderEnabled", "Location provider enabled: $provider")
                }
                
                override fun onProviderDisabled(provider: String) {
                    LogMessage.info(TAG, "onProviderDisabled", "Location provider disabled: $provider")
                }
            }
            
            // Start GPS location updates
            try {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10000, // 10 second intervals
                    10f,   // 10 meter minimum distance
                    locationListener!!
                )
            } catch (e: SecurityException) {
                LogMessage.error(TAG, "initializeLocationManager", "Location permission denied: ${e.message}")
            }
            
        } catch (e: Exception) {
            LogMessage.error(TAG, "initializeLocationManager", "Failed to initialize location manager: ${e.message}")
        }
    }

    /**
     * Handle location updates
     */
    private fun handleLocationChanged(location: Location) {
        val previousLocation = ClientInfo.getInstance().currentGeoLocation
        
        // Only update if location has actually changed
        if (previousLocation == null || 
            location.latitude != previousLocation.latitude || 
            location.longitude != previousLocation.longitude) {
            
            val distanceMoved = if (previousLocation != null) {
                val results = FloatArray(1)
                Location.distanceBetween(
                    previousLocation.latitude, previousLocation.longitude,
                    location.latitude, location.longitude,
                    results
                )
                results[0].toDouble()
            } else {
                1000.0
            }
            
            // Update client info
            ClientInfo.getInstance().currentGeoLocation = location
            
            // If moved significantly, trigger schedule refresh for geo aware content
            if (distanceMoved >= 100.0) { // 100 meter threshold
                refreshSchedule = true
            }
        }
    }

    public fun setOnNewScheduleAvailableListener(listener: OnNewScheduleAvailableListener) {
        _onNewScheduleAvailableListener = listener
    }

    public fun setOnRefreshScheduleListener(listener: OnRefreshScheduleListener) {
        _onRefreshScheduleListener = listener
    }

    public fun setOnScheduleManagerCheckCompleteListener(listener: OnScheduleManagerCheckCompleteListener) {
        _onScheduleManagerCheckCompleteListener = listener
    }

    public fun stop() {
        _forceStop = true
        _waitSignal = true // Wake up the wait if it's sleeping
        locationListener?.let { listener ->
            locationManager?.removeUpdates(listener)
        }
    }

    /**
     * Signal the ScheduleManager to run immediately instead of waiting
     */
    public fun runNow() {
        _waitSignal = true
    }

    fun run() {
        LogMessage.audit(TAG, "run", "=== SCHEDULE MANAGER RUN METHOD CALLED ===")
        LogMessage.audit(TAG, "run", "Current thread: ${Thread.currentThread().name}")
        LogMessage.audit(TAG, "run", "_forceStop: $_forceStop")
        LogMessage.audit(TAG, "run", "_location: $_location")
        
        // _forceStop is never reset, so once stop has been called this instance cannot run again.
        if (_forceStop) {
            LogMessage.error(TAG, "run", "SCHEDULE MANAGER ALREADY STOPPED - CANNOT RUN")
            return
        }
        
        val currentThread = Thread.currentThread()
        LogMessage.audit(TAG, "run", "Starting ScheduleManager on thread: ${currentThread.name}")

        LogMessage.audit(TAG, "run", "=== SCHEDULE MANAGER STARTING MAIN LOOP ===")
        try {
            while (!_forceStop && !currentThread.isInterrupted) {
                try {
                    _locker.lock()
                    try {
                        // Reset at the start of the tick, so a runNow arriving while the tick runs
                        // stays set and skips the next sleep.
                        _waitSignal = false // Reset wait signal
                        LogMessage.audit(TAG, "run", "=== SCHEDULE TIMER TICK ===")
                        LogMessage.audit(TAG, "run", "Current schedule size: ${_layoutSchedule.size}")
                        LogMessage.audit(TAG, "run", "Current overlay size: ${_overlaySchedule.size}")
                        LogMessage.audit(TAG, "run", "Refresh schedule: $_refreshSchedule")
                        
                        // Load and parse new schedule
                        val scheduleChanged = isNewScheduleAvailable()
                        LogMessage.audit(TAG, "run", "isNewScheduleAvailable returned: $scheduleChanged")
                        
                        // Both listeners are called while _locker is held. Calls back into this
                        // class on the same thread re-enter the lock; other threads block until
                        // the tick ends.
                        if (scheduleChanged) {
                            LogMessage.audit(TAG, "run", "=== NEW SCHEDULE AVAILABLE - TRIGGERING EVENT ===")
                            LogMessage.audit(TAG, "run", "Final schedule size: ${currentSchedule.size}")
                            LogMessage.audit(TAG, "run", "Final overlay size: ${currentOverlaySchedule.size}")
                            
                            // Debug log the final schedule items
                            currentSchedule.forEachIndexed { index, item ->
                                LogMessage.audit(TAG, "run", "Schedule[$index]: ID=${item.id}, File=${item.layoutFile}")
                            }
                            
                            // Trigger schedule update
                            _onNewScheduleAvailableListener?.onNewScheduleAvailable()
                        } else {
                            LogMessage.audit(TAG, "run", "=== NO NEW SCHEDULE - TRIGGERING REFRESH ===")
                            _onRefreshScheduleListener?.onRefreshSchedule()
                        }

                        // Update status info
                        ClientInfo.getInstance().scheduleManagerStatus = layoutsInSchedule()

                        // Handle screenshot requests
                        var screenShotRequestInterval = ApplicationSettings.getDefault().screenShotRequestInterval
                        var nowDate = Date()

                        // The interval is in minutes. For example, 5 gives 5*60*1000 = 300000 ms.
                        // Because _lastScreenShotDate starts at the epoch, the first tick with a
                        // positive interval requests one at once; MainActivity takes it.
                        if (screenShotRequestInterval > 0 && nowDate.time > _lastScreenShotDate.time + (screenShotRequestInterval * 60 * 1000)) {
                            _lastScreenShotDate = nowDate
                            ApplicationSettings.getDefault().screenShotRequested = true
                        }

                        // Commands due from the last tick's span to the next tick run once, each on
                        // its own thread at its date.
                        val now = Date()
                        val next = Date(now.time + (10 * 1000))
                        for (command in _commands.filter { !it.hasRun && it.date.time >= now.time - 10 * 1000 && it.date.before(next) }) {
                            command.hasRun = true
                            val context = contextRef.get() ?: continue
                            Thread {
                                try {
                                    Thread.sleep(max(0L, command.date.time - Date().time))
                                    command.run(context)
                                } catch (e: Exception) {
                                    LogMessage.error(TAG, "run", "Command ${command.code} failed: ${e.message}")
                                }
                            }.start()
                        }
                    } finally {
                        _locker.unlock()
                    }
                } catch (e: InterruptedException) {
                    LogMessage.audit(TAG, "run", "ScheduleManager thread was interrupted")
                    currentThread.interrupt()
                    break
                } catch (e: Exception) {
                    LogMessage.error(TAG, "run", "Exception in Run: ${e.message}")
                    e.printStackTrace()
                    ClientInfo.getInstance().scheduleStatus = "Error. ${e.message}"
                }

                try {
                    // An exception here, including one from the completion listener, ends the
                    // loop, unlike an error in the tick above.
                    LogMessage.audit(TAG, "run", "=== SCHEDULE CHECK COMPLETE ===")
                    
                    // Call completion callback
                    _onScheduleManagerCheckCompleteListener?.onScheduleManagerCheckComplete()
                    
                    // Wait 10 seconds, but allow immediate wake-up if signaled
                    LogMessage.audit(TAG, "run", "Sleeping for 10 seconds or until signaled...")
                    // Sleeps in 100 ms steps, up to 100 of them, so runNow, stop or an interrupt
                    // is noticed within about 100 ms.
                    val sleepTime = 10000L // 10 seconds
                    var waitTime = 0L
                    val sleepInterval = 100L // Check every 100ms for wake-up signal
                    
                    while (waitTime < sleepTime && !_waitSignal && !_forceStop && !currentThread.isInterrupted) {
                        Thread.sleep(sleepInterval)
                        waitTime += sleepInterval
                    }
                    
                    if (_waitSignal) {
                        LogMessage.audit(TAG, "run", "Wait signal received, running immediately")
                    }
                    
                    if (_forceStop) {
                        LogMessage.audit(TAG, "run", "Force stop received, exiting loop")
                        break
                    }
                    
                    if (currentThread.isInterrupted) {
                        LogMessage.audit(TAG, "run", "Thread interrupted, exiting loop")
                        break
                    }
                } catch (e: InterruptedException) {
                    LogMessage.audit(TAG, "run", "ScheduleManager thread was interrupted")
                    currentThread.interrupt()
                    break
                } catch (e: Exception) {
                    LogMessage.error(TAG, "run", "Unexpected exception in ScheduleManager: ${e.message}")
                    e.printStackTrace()
                    break
                }
            }
        } finally {
            LogMessage.audit(TAG, "run", "=== SCHEDULE MANAGER RUN METHOD ENDED ===")
        }
    }

    /**
     * Test whether there is a new schedule available that we should switch to.
     * Compare with the current schedule and process it
     */
    private fun isNewScheduleAvailable(): Boolean {
        var newLayout: MutableList<ScheduleItem>

        // Clear our invalid layout log
        _invalidSchedule.clear()

        // Get rid of any layout changes that have been serviced
        removeLayoutChangeActionIfComplete()
        // Must run before the check below, because removing a serviced action sets
        // refreshSchedule, which makes this same tick reload without that action.
        removeOverlayLayoutActionIfComplete()

        // The file is reparsed only when nothing is loaded or a refresh was requested. On other
        // ticks the loaded items are reused, but validity, date, play-count and geo tests below
        // still run against the current time.
        if (_layoutSchedule.isEmpty() || refreshSchedule) {
            try {
                // Clear out all action collections
                _layoutSchedule.clear()
                _commands.clear()
                _overlaySchedule.clear()
                _actionsSchedule.clear()

                // Load from file
                loadScheduleFromFile()

                // Load from Actions (appending)
                loadScheduleFromLayoutChangeActions()
                loadScheduleFromOverlayLayoutActions()
            } catch (e: Exception) {
                LogMessage.error(TAG, "isNewScheduleAvailable", "Unable to load schedule from disk: ${e.message}")
                // Only the layout list is replaced with the splash item. Overlays, commands and
                // actions parsed before the failure stay loaded.
                setEmptySchedule() // Set the empty local schedule
            }
            // Cleared even after a failed load. The splash item then keeps _layoutSchedule
            // non-empty, so a bad file is not reread until something sets the flag again.
            refreshSchedule = false
        }

        // We have our schedule items, now compare them to the previous schedule items
        // to determine whether we need to switch/update now
        // We need to parse the schedules items and then compare them to our existing schedule
        // for overlays/layouts
        val parsedSchedule = parseScheduleAndValidate()
        // Process the overlay schedules now
        val overlaySchedule = loadNewOverlaySchedule()

        // Process Adspace item
        var axeScheduleItem: ScheduleItem? = null
        if (ApplicationSettings.getDefault().isAdspaceEnabled) {
            exchangeManager.setActive(true)
            exchangeManager.configure()
            if (exchangeManager.shareOfVoice > 0) {
                axeScheduleItem = ScheduleItem.createForAdspaceExchange(
                    exchangeManager.averageAdDuration,
                    exchangeManager.shareOfVoice
                )
            }
        } else {
            // Adspace is not currently active
            exchangeManager.setActive(false)
        }

        // Override items, such as layout-change actions, replace the whole normal/interrupt
        // resolution. Cycle playback and the Adspace item are not applied to them.
        newLayout = getOverrideSchedule(parsedSchedule).toMutableList()
        if (newLayout.isEmpty()) {
            LogMessage.audit(TAG, "isNewScheduleAvailable", "No override layouts found, parsing normal and interrupts")
            newLayout = resolveNormalAndInterrupts(parseCyclePlayback(parsedSchedule), axeScheduleItem).toMutableList()
        }

        // Schedule should always have something in it, so switch to the default if it doesn't
        if (newLayout.isEmpty()) {
            newLayout.add(currentDefaultLayout)
        }

        // Compare newLayout to what we already have in currentSchedule
        var forceChange = false
        // The layout check only runs one way: it fails if a current item is missing from the new
        // list. A new list that merely adds items, or reorders them, does not count as a change.
        // Overlays are also compared by size. Both checks rely on ScheduleItem equality through
        // contains.
        if (currentSchedule.isEmpty()) {
            forceChange = true
        } else {
            // Compare each item to confirm equality
            for (pItem in currentSchedule) {
                if (!newLayout.contains(pItem)) {
                    forceChange = true
                }
            }
        }
        // Compare newOverlay to currentOverlaySchedule
        if (currentOverlaySchedule.size != overlaySchedule.size) {
            forceChange = true
        } else {
            // Compare each item to confirm equality
            for (pItem in currentOverlaySchedule) {
                if (!overlaySchedule.contains(pItem)) {
                    forceChange = true
                }
            }
        }

        // Swap in our new schedule becoming the current
        currentSchedule = newLayout.toMutableList()
        currentOverlaySchedule = overlaySchedule
        // This is the same list instance as _actionsSchedule, not a copy. The clear at the start
        // of a reload therefore also empties currentActionsSchedule until parseNodeListIntoActions
        // refills it.
        currentActionsSchedule = _actionsSchedule

        return forceChange
    }

    /**
     * Parse the schedule and output a list of currently valid scheduled items
     * @return
     */
    private fun parseScheduleAndValidate(): List<ScheduleItem> {
        val newLayouts = mutableListOf<ScheduleItem>()
        // If no valid "default" node is found, this bare item, not the splash item, becomes
        // currentDefaultLayout.
        var newDefaultLayout = ScheduleItem()

        val validSchedule = mutableListOf<Int>()
        val invalidSchedule = mutableListOf<Int>()
        
        for (pItem in _layoutSchedule) {
            if (invalidSchedule.contains(pItem.id)) {
                continue
            }

            // Each layout id is tested only once per call; later items with the same id reuse the
            // result through validSchedule and invalidSchedule. When modified layouts may not
            // expire, the layout currently playing skips the cache tests so it keeps playing.
            if (!validSchedule.contains(pItem.id)) {
                // Test this schedule item for validity
                if (!ApplicationSettings.getDefault().expireModifiedLayouts && pItem.id == ClientInfo.getInstance().currentLayoutId) {
                    // Don't let it expire and we have the requested id
                    LogMessage.audit(TAG, "parseScheduleAndValidate", "Skipping validity test for current layout. ${pItem.id}")
                } else {
                    try {
                        if (!CacheManager.getInstance().isValidPath("${pItem.id}.xlf") || CacheManager.getInstance().isUnsafeLayout(pItem.id)) {
                            invalidSchedule.add(pItem.id)
                            _invalidSchedule.add(pItem)

                            LogMessage.info(TAG, "parseScheduleAndValidate", "Layout invalid: ${pItem.id}")
                            continue
                        }
                    } catch (e: Exception) {
                        invalidSchedule.add(pItem.id)
                        _invalidSchedule.add(pItem)

                        LogMessage.error(TAG, "parseScheduleAndValidate", "Unable to determine if layout is valid or not")
                        continue
                    }

                    // Is valid?
                    // Get a list of any dependants
                    var isValid = true
                    for (dependant in pItem.dependents) {
                        // Skips empty entries, such as those produced by splitting "a,,b" on
                        // commas.
                        if (dependant.isEmpty()) {
                            continue
                        }

                        // If we have an invalid dependant, then we cannot be valid
                        if (!CacheManager.getInstance().isValidPath(dependant)) {
                            // Add us to this layout and break
                            invalidSchedule.add(pItem.id)
                            _invalidSchedule.add(pItem)

                            LogMessage.info(TAG, "parseScheduleAndValidate", "Layout has invalid dependent: $dependant")
                            isValid = false
                            break
                        }
                    }

                    if (!isValid) {
                        continue
                    }
                }
            }

            // Passed the validity test
            validSchedule.add(pItem.id)

            // Default nodes skip the date, play-count and geo tests. When several are valid, the
            // last one wins.
            if (pItem.nodeName == "default") {
                newDefaultLayout = pItem
                continue
            }

            // If we are outside of the dates/times then the event shouldn't be added to the upcoming schedule
            var now = Date()
            // Together with the next test, an item is active when fromDt <= now <= toDt; both ends
            // are inclusive.
            if (pItem.fromDt.after(now)) {
                continue
            }

            if (pItem.toDt.before(now)) {
                continue
            }

            // Check to see if the event has a max plays per hour and that it hasn't been exceeded (yet)
            if (pItem.maxPlaysPerHour > 0 && CacheManager.getInstance().getPlaysPerHour(pItem.scheduleId) >= pItem.maxPlaysPerHour) {
                // Plays are counted per scheduleId, so items sharing a scheduleId share the limit.
                LogMessage.trace(TAG, "parseScheduleAndValidate", "Event exceeds max plays per hour")
                continue
            }

            // Handle geo location
            if (pItem.isGeoAware) {
                // Check to see that we are within the boundaries of the item
                val location = ClientInfo.getInstance().currentGeoLocation

                // Receives null when no location is known yet; the item's own setIsGeoActive
                // decides the outcome.
                if (!pItem.setIsGeoActive(location?.let { GeoHelper.locationToGeoCoordinate(it) })) {
                    // Not this event because we are not within the bounds
                    continue
                }
            }

            // It has passed all of our tests, so add it to our new layout
            newLayouts.add(pItem)
        } // Next Event

        currentDefaultLayout = newDefaultLayout

        return newLayouts
    }

    /**
     * The first item of each cycle group keeps its place in the flat list, and later items with
     * the same groupKey are queued behind it. Example: A(g), B, C(g), D(g) gives flat [A, B] and
     * A.cycleScheduleItems = [blank, C, D].
     */
    private fun parseCyclePlayback(schedule: List<ScheduleItem>): List<ScheduleItem> {
        // Holds the flat schedule and one list per cycle group
        val scheduleHeaps = mutableMapOf<String, MutableList<ScheduleItem>>()
        scheduleHeaps["flat"] = mutableListOf()

        for (pItem in schedule) {
            // Cleared every call because the same ScheduleItem objects are reparsed on every tick;
            // otherwise the cycle queues would grow.
            pItem.cycleScheduleItems.clear()
            // normal, non cyclePlayback item
            if (!pItem.isCyclePlayback) {
                scheduleHeaps["flat"]!!.add(pItem)
                continue
            }
            
            // cyclePlayback item that is the first in the schedule
            if (!scheduleHeaps.containsKey(pItem.cycleGroupKey)) {
                scheduleHeaps["flat"]!!.add(pItem)
                scheduleHeaps[pItem.cycleGroupKey] = mutableListOf()
            } else {
                // queue shared group
                scheduleHeaps[pItem.cycleGroupKey]!!.add(pItem)
            }
        }

        // fill each item in flat schedule
        for (pItem in scheduleHeaps["flat"]!!) {
            if (!pItem.isCyclePlayback) {
                continue
            }

            // the front item with which the other items will share check the commitedDuration
            pItem.cycleScheduleItems.add(ScheduleItem())
            // The queue of scheduleItems that will be cycled between whenever this item is parsed
            pItem.cycleScheduleItems.addAll(scheduleHeaps[pItem.cycleGroupKey]!!)
        }

        return scheduleHeaps["flat"]!!
    }

    private fun getNormalSchedule(schedule: List<ScheduleItem>): List<ScheduleItem> {
        // Get the normal items
        val normalSchedule = schedule.filter { !it.isInterrupt() }
        // Get the highest priority if there is more than one item
        return getHighestPriority(normalSchedule)
    }

    private fun getInterruptSchedule(schedule: List<ScheduleItem>): List<ScheduleItem> {
        // Get the interrupt items
        val interruptSchedule = schedule.filter { it.isInterrupt() }
        // Get the highest priority if there is more than one item
        return getHighestPriority(interruptSchedule)
    }

    private fun getOverrideSchedule(schedule: List<ScheduleItem>): MutableList<ScheduleItem> {
        return schedule.filter { it.override }.toMutableList()
    }

    /**
     * Keeps only the items at the highest priority, in their original order. Example: priorities
     * [0, 2, 1, 2] keep both 2s. Because highest starts at 0, items with a negative priority are
     * never kept; an all-negative list gives an empty result.
     */
    private fun getHighestPriority(schedule: List<ScheduleItem>): List<ScheduleItem> {
        var highest = 0
        val filtered = mutableListOf<ScheduleItem>()

        for (schedItem in schedule) {
            // If this item has a priority greater than our current highest, remove all our current
            // items and add this item in
            if (schedItem.priority > highest) {
                // New highest found
                filtered.clear()
                highest = schedItem.priority
            }

            if (schedItem.priority == highest) {
                filtered.add(schedItem)
            }
        }

        return filtered
    }

    private fun resolveNormalAndInterrupts(schedule: List<ScheduleItem>, axeScheduleItem: ScheduleItem?): List<ScheduleItem> {
        // Start by resetting all committed durations of this schedule
        for (scheduleItem in schedule) {
            // Committed durations are reset each tick, so share-of-voice accounting restarts from
            // zero every time the schedule is resolved.
            scheduleItem.resetCommittedDuration()
        }
        // Get the normal schedule
        var normal = getNormalSchedule(schedule)
        // Get the interrupt schedule
        var interrupt = getInterruptSchedule(schedule).toMutableList()

        if (axeScheduleItem != null) {
            // We have an axe schedule item, which means we need to make sure it's added to the interrupt schedule.
            var interruptSov = 0
            for (pItem in interrupt) {
                interruptSov += pItem.shareOfVoice
            }
            LogMessage.audit(TAG, "resolveNormalAndInterrupts", "Reducing AXE SOV by total interrupt SOV: $interruptSov")

            // Take away our interrupt SOV from our axe SOV
            axeScheduleItem.shareOfVoice = axeScheduleItem.shareOfVoice - interruptSov
            if (axeScheduleItem.shareOfVoice > 0) {
                // We have an item to add
                interrupt.add(axeScheduleItem)
            }
        }

        if (normal.isEmpty()) {
            // With no normal items, the default layout fills the gaps between interrupts.
            normal = listOf(currentDefaultLayout)
        }

        if (interrupt.isEmpty()) {
            // No interrupts
            return normal.toMutableList()
        }

        // More complicated
        val newList = mutableListOf<ScheduleItem>()
        val filledNormal = mutableListOf<ScheduleItem>()
        val filledInterrupt = mutableListOf<ScheduleItem>()
        var secondsOut = 0
        var counter = 0

        // Cycle through the interrupts, committing durations until every one has satisfied its share of voice
        while (true) {
            if (counter >= interrupt.size) {
                counter = 0
                if (interrupt.all { it.isDurationSatisfied() }) {
                    break
                }
            }

            val scheduleItem = interrupt[counter]
            if (!scheduleItem.isDurationSatisfied()) {
                // Get the committed duration for this item
                val duration = committedDuration(scheduleItem)

                // Set our committed duration and add to filledInterrupt
                scheduleItem.addCommittedDuration(duration)
                secondsOut += duration
                filledInterrupt.add(scheduleItem)
            }
            counter++
        }

        // Once interrupts fill an hour, the deduplicated interrupt list is returned rather than
        // filledInterrupt, and normal items are dropped entirely.
        if (secondsOut >= 3600) {
            // Filled an hour with interrupts
            return interrupt
        }

        // Calculate how much time we have left
        secondsOut = 3600 - secondsOut

        // Fill the remaining time with normal items
        counter = 0
        // Fills the rest of the hour round-robin with normal items, counting 10 seconds for any
        // item without a positive duration so the loop always ends. Example: interrupts used 1200
        // s, leaving 2400 s; with 60 s items that gives 40 normal entries. The last entry may
        // overshoot below zero.
        while (secondsOut > 0) {
            if (counter >= normal.size) {
                counter = 0
            }

            val scheduleItem = normal[counter]

            // Get the committed duration for this item
            val duration = committedDuration(scheduleItem)

            val actualDuration = if (duration <= 0) 10 else duration

            // Add this item
            secondsOut -= actualDuration
            filledNormal.add(scheduleItem)
            counter++
        }

        // rationalise into a new schedule
        val fillToSize = max(filledNormal.size, filledInterrupt.size)
        val normalSlotSize = ceil(fillToSize.toDouble() / filledNormal.size).toInt()
        val interruptSlotSize = floor(fillToSize.toDouble() / filledInterrupt.size).toInt()

        var normalCounter = 0
        var interruptCounter = 0
        // Go through and cycle normal and interrupts
        var totalSeconds = 0
        for (slot in 0 until fillToSize) {
            // This is a slot
            if (slot % normalSlotSize == 0) {
                if (normalCounter >= filledNormal.size) {
                    normalCounter = 0
                }

                // Add in our normal item, counting the duration it was committed with
                newList.add(filledNormal[normalCounter])
                totalSeconds += committedDuration(filledNormal[normalCounter])
                normalCounter++
            }

            if (slot % interruptSlotSize == 0 && interruptCounter < filledInterrupt.size) {
                // Add in our interrupt item
                newList.add(filledInterrupt[interruptCounter])
                totalSeconds += committedDuration(filledInterrupt[interruptCounter])
                interruptCounter++
            }
        }

        // Cycle until we are over an hours worth of content
        while (totalSeconds < 3600) {
            if (normalCounter >= filledNormal.size) {
                normalCounter = 0
            }

            // Add in our normal item
            newList.add(filledNormal[normalCounter])
            val duration = committedDuration(filledNormal[normalCounter])
            totalSeconds += if (duration <= 0) 60 else duration
            normalCounter++
        }

        return newList
    }

    /** The item's own duration, or when it has none the layout's known duration (60 s if unknown). */
    private fun committedDuration(scheduleItem: ScheduleItem): Int =
        if (scheduleItem.duration <= 0) CacheManager.getInstance().getLayoutDuration(scheduleItem.id, 60) else scheduleItem.duration

    /**
     * Validate the overlay schedule and return the overlays that should currently be shown.
     * Action overlays take precedence, then the highest priority overlays, then all unprioritized ones.
     */
    private fun loadNewOverlaySchedule(): MutableList<ScheduleItem> {
        LogMessage.audit(TAG, "loadNewOverlaySchedule", "Loading new overlay schedule")

        // There are overlays to show
        val newLayouts = mutableListOf<ScheduleItem>()
        var newStandardOverlays = mutableListOf<ScheduleItem>()
        val newActionOverlays = mutableListOf<ScheduleItem>()
        // Starts at 1, so only priority 1 and above compete for the priority tier; priority 0 or
        // below counts as unprioritized.
        var highestPriorityOverlayItem = 1

        val validSchedule = mutableListOf<Int>()
        val invalidSchedule = mutableListOf<Int>()
        
        for (pItem in _overlaySchedule) {
            // Every entry is flagged as an overlay before validation, including ones then
            // rejected.
            pItem.isOverlay = true
            if (invalidSchedule.contains(pItem.id)) {
                continue
            }

            if (!validSchedule.contains(pItem.id)) {
                // Test this schedule item for validity
                try {
                    if (!CacheManager.getInstance().isValidPath(pItem.id.toString() + ".xlf") || CacheManager.getInstance().isUnsafeLayout(pItem.id)) {
                        invalidSchedule.add(pItem.id)
                        _invalidSchedule.add(pItem)

                        LogMessage.info(TAG, "loadNewOverlaySchedule", "Layout invalid: " + pItem.id.toString())
                        continue
                    }
                } catch (e: Exception) {
                    invalidSchedule.add(pItem.id)
                    _invalidSchedule.add(pItem)

                    LogMessage.error(TAG, "loadNewOverlaySchedule", "Unable to determine if layout is valid or not")
                    continue
                }

                // Is valid?
                // Get a list of any dependents
                var isValid = true
                for (dependent in pItem.dependents) {
                    // Skips empty entries, such as those produced by splitting "a,,b" on commas.
                    if (dependent.isEmpty()) {
                        continue
                    }

                    // If we have an invalid dependent, then we cannot be valid
                    if (!CacheManager.getInstance().isValidPath(dependent)) {
                        // Add us to this schedule item and break
                        invalidSchedule.add(pItem.id)
                        _invalidSchedule.add(pItem)

                        LogMessage.info(TAG, "loadNewOverlaySchedule", "Layout has invalid dependent: $dependent")
                        
                        isValid = false
                        break
                    }
                }

                if (isValid) {
                    validSchedule.add(pItem.id)
                } else {
                    continue
                }
            }

            // If we are outside of the dates/times then the event shouldn't be added to the upcoming schedule
            var now = Date()
            if (pItem.fromDt.after(now)) {
                continue
            }

            if (pItem.toDt.before(now)) {
                continue
            }

            // Check to see if the event has a max plays per hour and that it hasn't been exceeded (yet)
            if (pItem.maxPlaysPerHour > 0 && CacheManager.getInstance().getPlaysPerHour(pItem.scheduleId) >= pItem.maxPlaysPerHour) {
                LogMessage.trace(TAG, "loadNewOverlaySchedule", "Event exceeds max plays per hour")
                continue
            }

            // Overlay-layout actions carry override=true. If any are active, only they are
            // returned and the priority rules are bypassed.
            if (pItem.override) {
                // Signal to add this to the actions overlay instead of the regular overlay
                newActionOverlays.add(pItem)
                continue
            }

            // Handle priority overlay
            if (pItem.priority >= 1) {
                // Handle tests for a priority
                if (pItem.priority > highestPriorityOverlayItem) {
                    // New highest found
                    newStandardOverlays = mutableListOf()
                    newStandardOverlays.add(pItem)
                    highestPriorityOverlayItem = pItem.priority
                } else if (pItem.priority == highestPriorityOverlayItem) {
                    // Same as our highest priority
                    // Add to newStandardOverlays
                    newStandardOverlays.add(pItem)
                }
            } else {
                // Get all unprioritized items
                newLayouts.add(pItem)
            }
        }

        if (newActionOverlays.isNotEmpty()) {
            // We have action overlays - those take precedence
            return newActionOverlays
        } else if (newStandardOverlays.isNotEmpty()) {
            // We have priority overlays - put those in instead
            return newStandardOverlays
        } else {
            // Return all unprioritized items
            return newLayouts
        }
    }

    /**
     * Load the schedule XML from the schedule FilePath
     */
    private fun loadScheduleFromFile() {
        LogMessage.audit(TAG, "loadScheduleFromFile", "Loading schedule from file")

        val schedule = getScheduleXml()
        val baseNode: Element? = schedule.documentElement

        // Iterate through each node
        if (baseNode == null || !baseNode.hasChildNodes()) {
            LogMessage.audit(TAG, "loadScheduleFromFile", "No nodes found in schedule XML")
            // No idea what the schedule consists of - possible that they are all invalid
            // or its a corrupt file
            setEmptySchedule()
            return
        }

        val childNodes = baseNode.childNodes
        for (i in 0 until childNodes.length) {
            val node = childNodes.item(i)
            if (node.nodeType != Node.ELEMENT_NODE) {
                continue
            }

            // Is this a control node or a campaign
            when(node.nodeName) {
                "command" -> {
                    try {
                        val attributes = node.attributes
                        // A missing attribute or unparseable value throws, which drops only this
                        // command. SimpleDateFormat.parse throws on bad text rather than returning
                        // null.
                        val date = dateFormat.parse(attributes.getNamedItem("date").nodeValue) ?: Date()
                        val code = attributes.getNamedItem("code").nodeValue
                        val scheduleId = attributes.getNamedItem("scheduleid").nodeValue.toInt()

                        val cmd = ScheduleCommand(date, code, scheduleId = scheduleId)

                        _commands.add(cmd)
                    } catch (e: Exception) {
                        LogMessage.error(TAG, "loadScheduleFromFile", e.message ?: "")
                    }
                }
                "dependants" -> continue
                "overlays" -> {
                    // Parse children
                    val overlayNodes = node.childNodes
                    for (ii in 0 until overlayNodes.length) {
                        val overlayNode = overlayNodes.item(ii)
                        if (overlayNode.nodeType != Node.ELEMENT_NODE) {
                            continue
                        }

                        // Parse errors are not caught here; they abort the whole load, and
                        // isNewScheduleAvailable falls back to the splash item.
                        _overlaySchedule.add(parseNodeIntoScheduleItem(overlayNode))
                    }
                }
                "actions" -> {
                    // Parse the actions
                    val actionNodes = node.childNodes

                    // Parse nodes into actions
                    parseNodeListIntoActions(actionNodes)
                }
                else -> {
                    // Any element name not handled above, such as "layout" or "default", becomes a
                    // layout item.
                    LogMessage.audit(TAG, "loadScheduleFromFile", "Parsing node into schedule item: ${node.nodeName}")
                    _layoutSchedule.add(parseNodeIntoScheduleItem(node))
                }
            }
        }
    }

    /**
     * Parse a Node into a Schedule Item
     * @param node
     * @return
     */
    private fun parseNodeIntoScheduleItem(node: Node): ScheduleItem {
        val scheduleItem = ScheduleItem()
        scheduleItem.nodeName = node.nodeName

        val attributes = node.attributes
        // The file attribute is required. "123.xml" or "123" gives id 123 and the path
        // <library>/123.xlf; a non-numeric name throws and aborts the load.
        scheduleItem.layoutFile = attributes.getNamedItem("file").nodeValue
        val layoutFile = scheduleItem.layoutFile.removeSuffix(".xml")
        // set as full path
        scheduleItem.layoutFile = ApplicationSettings.getDefault().libraryPath + "/" + layoutFile + ".xlf"
        // parse the id from the file
        scheduleItem.id = layoutFile.toInt()

        // Handle standard dependents attribute
        if (attributes.getNamedItem("dependents") != null && attributes.getNamedItem("dependents").nodeValue.isNotEmpty()) {
            // Split on commas without trimming, so spaces stay part of each path.
            for (dependent in attributes.getNamedItem("dependents").nodeValue.split(',')) {
                scheduleItem.dependents.add(dependent)
            }
        }

        // Attributes only present on non-default nodes
        if (scheduleItem.nodeName != "default") {
            try {
                scheduleItem.priority = attributes.getNamedItem("priority")?.nodeValue?.toInt() ?: 0
            } catch (e: Exception) {
                scheduleItem.priority = 0
            }

            // fromdt and todt are required on non-default nodes; a missing one throws. Default
            // nodes never read dates.
            scheduleItem.fromDt = dateFormat.parse(attributes.getNamedItem("fromdt").nodeValue) ?: Date(0)
            scheduleItem.toDt = dateFormat.parse(attributes.getNamedItem("todt").nodeValue) ?: Date(Long.MAX_VALUE)

            if (attributes.getNamedItem("scheduleid") != null) {
                scheduleItem.scheduleId = attributes.getNamedItem("scheduleid").nodeValue.toInt()
            }

            // Geo Aware
            if (attributes.getNamedItem("isGeoAware") != null) {
                // Only "1" enables geo awareness; any other value disables it.
                scheduleItem.isGeoAware = attributes.getNamedItem("isGeoAware").nodeValue == "1"
                scheduleItem.geoLocation = attributes.getNamedItem("geoLocation")?.nodeValue ?: ""
            }

            // Share of Voice
            if (attributes.getNamedItem("shareOfVoice") != null) {
                try {
                    scheduleItem.shareOfVoice = attributes.getNamedItem("shareOfVoice").nodeValue.toInt()
                } catch (e: Exception) {
                    scheduleItem.shareOfVoice = 0
                }
            }

            // Cycle playback
            try {
                // The three fields are set in order inside one try. A bad playCount after valid
                // cyclePlayback and groupKey leaves those two set and cyclePlayCount unchanged.
                scheduleItem.isCyclePlayback = XmlHelper.getAttrib(node, "cyclePlayback", "0").toInt() == 1
                scheduleItem.cycleGroupKey = XmlHelper.getAttrib(node, "groupKey", "")
                scheduleItem.cyclePlayCount = XmlHelper.getAttrib(node, "playCount", "1").toInt()
            } catch (e: Exception) {
                LogMessage.audit(TAG, "parseNodeIntoScheduleItem", "Invalid cycle playback configuration.")
            }

            // Max Plays per hour
            try {
                scheduleItem.maxPlaysPerHour = XmlHelper.getAttrib(node, "maxPlaysPerHour", "0").toInt()
            } catch (e: Exception) {
                LogMessage.trace(TAG, "parseNodeIntoScheduleItem", "Invalid maxPlaysPerHour")
            }
        }

        // Duration
        if (attributes.getNamedItem("duration") != null) {
            try {
                // Unlike the attributes above, duration is also read for default nodes.
                scheduleItem.duration = attributes.getNamedItem("duration").nodeValue.toInt()
            } catch (e: Exception) {
                scheduleItem.duration = 0
            }
        }

        // Process any dependents listed as child nodes
        for (baseNodeChild in 0 until node.childNodes.length) {
            val baseChild = node.childNodes.item(baseNodeChild)

            if (baseChild.nodeType == Node.ELEMENT_NODE) {
                if (baseChild.nodeName == "dependents") {
                    // Dependent node. Process children
                    val dependants = baseChild.childNodes
                    for (ii in 0 until dependants.length) {
                        val dependent = dependants.item(ii)

                        if (dependent.nodeType == Node.ELEMENT_NODE) {
                            // We want to use any nodes called file
                            if (dependent.nodeName == "file") {
                                scheduleItem.dependents.add(dependent.textContent)
                            }
                        }
                    }
                }
            }
        }

        return scheduleItem
    }

    private fun parseNodeListIntoActions(nodes: NodeList) {
        // Each time a priority higher than any seen so far appears, the actions collected before
        // it are dropped. Actions that come after it are appended whatever their priority.
        var mostRecentRegionActionPriority = 0

        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node.nodeType != Node.ELEMENT_NODE) {
                continue
            }

            val attributes = node.attributes

            // Parse the standard Priority and dates
            var priority = 0
            try {
                priority = attributes.getNamedItem("priority")?.nodeValue?.toInt() ?: 0
            } catch (e: Exception) {
                // Nothing
            }

            // A missing fromdt or todt attribute throws out of this loop and aborts the whole
            // schedule load.
            val fromDt = dateFormat.parse(attributes.getNamedItem("fromdt").nodeValue) ?: Date(0)
            val toDt = dateFormat.parse(attributes.getNamedItem("todt").nodeValue) ?: Date(Long.MAX_VALUE)

            // If we are outside of the dates/times then the event shouldn't be added to the upcoming schedule
            val now = Date()
            // Unlike layouts, actions need now strictly between fromDt and toDt, so both ends are
            // exclusive.
            if (!now.after(fromDt) || !now.before(toDt)) {
                continue
            }

            // Handle geo location
            if (attributes.getNamedItem("isGeoAware") != null && attributes.getNamedItem("isGeoAware").nodeValue == "1") {
                // We are geo fenced
                val geoLocation = attributes.getNamedItem("geoLocation")?.nodeValue ?: ""

                // Must be a valid geo location
                if (geoLocation.isEmpty()) {
                    continue
                }

                // An unset or NaN position skips geo-fenced actions until a real fix arrives.
                if (ClientInfo.getInstance().currentGeoLocation == null || ClientInfo.getInstance().currentGeoLocation!!.latitude.isNaN() || ClientInfo.getInstance().currentGeoLocation!!.longitude.isNaN()) {
                    // No location determined yet, skip this one
                    continue
                }

                // We are at a valid location
                if (!GeoHelper.isGeoInPoint(geoLocation, ClientInfo.getInstance().currentGeoLocation!!)) {
                    // We are out of the geo fence
                    continue
                }
            }

            // Determine if we are higher than existing priorities
            if (priority > mostRecentRegionActionPriority) {
                // Higher than previous found
                // Remove all of our previous stuff and load in this guy
                _actionsSchedule.clear()
                mostRecentRegionActionPriority = priority
            }

            // Add this action in
            _actionsSchedule.add(Action.createFromScheduleNode(node))
        } // foreach node
    }

    /**
     * If we have any active actions then we interrupt the schedule with them for the duration
     */
    private fun loadScheduleFromLayoutChangeActions() {
        // Nothing to do
        if (_layoutChangeActions.isEmpty()) {
            return
        }

        for (pAction in _layoutChangeActions) {
            // Actions still waiting for a download are left out until setAllActionsDownloaded
            // clears the flag.
            if (pAction.downloadRequired) {
                continue
            }

            // This action is fully populated
            // Create a schedule item for it
            val actionCreateDt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(pAction.createdDt) ?: Date()

            val actionItem = ScheduleItem()
            // Backdated by one second so the item already passes the fromDt test on the tick it is
            // created. Example: created at 12:00:00 gives fromDt 11:59:59.
            actionItem.fromDt = Date(actionCreateDt.time - 1000) // - 1 second
            actionItem.toDt = Date(Long.MAX_VALUE)
            actionItem.id = pAction.layoutId
            actionItem.scheduleId = 0
            actionItem.actionId = pAction.id
            actionItem.priority = 0
            // override=true makes this action replace the normal schedule through
            // getOverrideSchedule.
            actionItem.override = true
            actionItem.nodeName = "layout"
            actionItem.layoutFile = "${ApplicationSettings.getDefault().libraryPath}/${actionItem.id}.xlf"

            // Add to schedule
            _layoutSchedule.add(actionItem)
        }
    }

    private fun loadScheduleFromOverlayLayoutActions() {
        if (_overlayLayoutActions.isEmpty()) {
            return
        }

        // Expired ones were removed before the load began
        for (pAction in _overlayLayoutActions) {
            if (pAction.downloadRequired) {
                continue
            }

            val actionItem = ScheduleItem()
            actionItem.fromDt = Date(0)  // always on.
            actionItem.toDt = Date(Long.MAX_VALUE)
            actionItem.id = pAction.layoutId
            // scheduleId is set to the layout id, so the plays-per-hour lookup is keyed on the
            // layout.
            actionItem.scheduleId = pAction.layoutId
            actionItem.actionId = pAction.id
            actionItem.priority = 0
            // override=true gives this overlay precedence in loadNewOverlaySchedule.
            actionItem.override = true
            actionItem.nodeName = "layout"
            actionItem.layoutFile = "${ApplicationSettings.getDefault().libraryPath}/${actionItem.id}.xlf"

            _overlaySchedule.add(actionItem)
        }
    }

    private fun setEmptySchedule() {
        LogMessage.audit(TAG, "setEmptySchedule", "Setting an empty schedule")
        // Remove the entire current schedule
        _layoutSchedule.clear()

        // Set the default layout
        _layoutSchedule.add(ScheduleItem.splash())
    }

    /**
     * Gets the Cached Schedule XML
     * @return
     */
    private fun getScheduleXml(): Document {
        LogMessage.audit(TAG, "getScheduleXml", "Getting the Schedule XML")

        val docBuilderFactory = DocumentBuilderFactory.newInstance()
        try {
            // Refuses DOCTYPE declarations so external entities are never resolved. Parsers that
            // lack this feature continue without it.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
            // Feature not supported by this parser
        }
        val docBuilder = docBuilderFactory.newDocumentBuilder()
        
        // A missing or unparseable file yields a document with an empty <schedule> root instead of
        // an exception.
        return try {
            val scheduleFile = File(_location)
            if (scheduleFile.exists()) {
                LogMessage.audit(TAG, "getScheduleXml", "Loading schedule from file: ${scheduleFile.absolutePath}")
                docBuilder.parse(scheduleFile)
            } else {
                LogMessage.audit(TAG, "getScheduleXml", "Schedule file does not exist, using default XML")
                val doc = docBuilder.newDocument()
                val scheduleElement = doc.createElement("schedule")
                doc.appendChild(scheduleElement)
                doc
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "getScheduleXml", "Error loading schedule XML: ${e.message ?: "Unknown error"}")
            val doc = docBuilder.newDocument()
            val scheduleElement = doc.createElement("schedule")
            doc.appendChild(scheduleElement)
            doc
        }
    }

    /**
     * Builds the status text; items with override set are prefixed "API Action".
     */
    private fun layoutsInSchedule(): String {
        val sb = StringBuilder()
        for (layoutScheduleItem in currentSchedule) {
            if (layoutScheduleItem.override) {
                sb.append("API Action ")
            }
            sb.append("Normal: $layoutScheduleItem\n")
        }

        for (layoutScheduleItem in currentOverlaySchedule) {
            sb.append("Overlay: $layoutScheduleItem\n")
        }

        for (layoutScheduleItem in _invalidSchedule) {
            sb.append("Invalid: $layoutScheduleItem\n")
        }

        return sb.toString()
    }

    fun addLayoutChangeAction(action: LayoutChangePlayerAction) {
        _layoutChangeActions.add(action)
        refreshSchedule = true
    }

    fun replaceLayoutChangeActions(action: LayoutChangePlayerAction) {
        clearLayoutChangeActions()
        addLayoutChangeAction(action)
    }

    fun clearLayoutChangeActions() {
        _layoutChangeActions.clear()
        refreshSchedule = true
    }

    /**
     * Matches on both layoutId and actionId and checks only the first match. Returns true only
     * when that action is now serviced and has been removed.
     */
    fun removeLayoutChangeActionIfComplete(item: ScheduleItem): Boolean {
        val iterator = _layoutChangeActions.iterator()
        while (iterator.hasNext()) {
            val pAction = iterator.next()
            if (item.id == pAction.layoutId && item.actionId == pAction.id) {
                pAction.setPlayed() // this will set us as serviced if the duration has been met
                if (pAction.isServiced()) {
                    iterator.remove()
                    refreshSchedule = true // local refresh schedule
                    return true
                } else {
                    return false
                }
            }
        }
        return false
    }

    fun removeLayoutChangeActionIfComplete() {
        val iterator = _layoutChangeActions.iterator()
        while (iterator.hasNext()) {
            val pAction = iterator.next()
            if (pAction.isServiced()) {
                iterator.remove()
                refreshSchedule = true
            }
        }
    }

    fun addOverlayLayoutAction(action: OverlayLayoutPlayerAction) {
        _overlayLayoutActions.add(action)
        refreshSchedule = true // local refresh schedule
    }

    fun removeOverlayLayoutActionIfComplete() {
        val iterator = _overlayLayoutActions.iterator()
        while (iterator.hasNext()) {
            val pAction = iterator.next()
            if (pAction.isServiced()) {
                iterator.remove()
                refreshSchedule = true // local refresh schedule
            }
        }
    }

    /**
     * Set all actions to downloaded
     */
    fun setAllActionsDownloaded() {
        // A refresh is requested only if some action actually changed state.
        for (pAction in _layoutChangeActions) {
            if (pAction.downloadRequired) {
                pAction.downloadRequired = false
                refreshSchedule = true // local refresh schedule
            }
        }

        for (pAction in _overlayLayoutActions) {
            if (pAction.downloadRequired) {
                pAction.downloadRequired = false
                refreshSchedule = true // local refresh schedule
            }
        }
    }

    /**
     * Gets an ad from the exchange
     * @param width the width of the web view
     * @param height the height of the web view
     * @return a filled in Ad
     */
    @Throws(AdspaceNoAdException::class)
    fun getAd(width: Double, height: Double): Ad {
        return exchangeManager.getAd(width, height)
    }

    @Throws(AdspaceNoAdException::class)
    fun getAd(width: Double, height: Double, isUseWidget: Boolean, partner: String): Ad {
        // Widget filling must happen before the ad is requested.
        if (isUseWidget) {
            // We are using a widget
            exchangeManager.fillForWidget(partner)
        }

        return exchangeManager.getAd(width, height)
    }

    companion object {
        private const val TAG = "ScheduleManager"

        /**
         * Shared by every instance and by the two static file helpers, so a tick in run, a
         * schedule read and a schedule write never overlap. It is reentrant, so the
         * refreshSchedule setter can take it again from inside the locked tick without
         * deadlocking.
         */
        val _locker = ReentrantLock()
        /**
         * SimpleDateFormat is not thread-safe. Every use here runs inside isNewScheduleAvailable,
         * which run calls while holding the shared _locker.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        @JvmStatic
        fun getScheduleXmlString(scheduleLocation: String): String {
            _locker.lock()
            try {
                LogMessage.audit(TAG, "getScheduleXmlString", "Getting the Schedule XML")

                // Any read failure returns an empty schedule document. Holding _locker keeps this
                // read from overlapping a write or a tick.
                return try {
                    FileInputStream(scheduleLocation).use { fis ->
                        BufferedReader(InputStreamReader(fis, Charsets.UTF_8)).use { reader ->
                            reader.readText()
                        }
                    }
                } catch (e: Exception) {
                    // Return default
                    "<schedule></schedule>"
                }
            } finally {
                _locker.unlock()
            }
        }

        @JvmStatic
        fun writeScheduleXmlToDisk(scheduleLocation: String, scheduleXml: String) {
            _locker.lock()
            try {
                try {
                    // Truncates the file (append=false). Errors are logged and not rethrown, so
                    // callers cannot tell that a write failed.
                    FileOutputStream(scheduleLocation, false).use { fos ->
                        OutputStreamWriter(fos, Charsets.UTF_8).use { writer ->
                            writer.write(scheduleXml)
                        }
                    }
                } catch (e: Exception) {
                    LogMessage.error(TAG, "writeScheduleXmlToDisk", "Error writing schedule to disk: ${e.message}")
                }
            } finally {
                _locker.unlock()
            }
        }
    }
}
