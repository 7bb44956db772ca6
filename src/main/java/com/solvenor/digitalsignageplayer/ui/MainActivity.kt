/*
 * MainActivity is the full-screen player. It checks that the device is registered, waits until the
 * content container has a real size, then starts PlayerService (once per process) and binds to it.
 * The service reports schedule, overlay, trigger and splash events through callbacks that are
 * posted to the UI thread. changeToNextLayout swaps the main layout one change at a time.
 * manageOverlays keeps the overlay container matched to the overlay schedules, and
 * handleActionTrigger matches touches, webhooks and duration triggers against actions gathered
 * from the current layout, the overlays and the service. A splash view fills the screen whenever
 * no layout can be shown, and a delayed callback asks the service to advance if the splash stays
 * up.
 */
package com.solvenor.digitalsignageplayer.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.action.Action
import com.solvenor.digitalsignageplayer.action.Command
import com.solvenor.digitalsignageplayer.control.WatchDogManager
import com.solvenor.digitalsignageplayer.error.ShowSplashScreenException
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.ScheduleItem
import com.solvenor.digitalsignageplayer.logic.ScreenShot
import com.solvenor.digitalsignageplayer.rendering.Layout
import com.solvenor.digitalsignageplayer.service.PlayerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * isServiceInitialized lives in the companion so it survives recreate() and rotation within
     * one process. onDestroy resets it only when the activity is finishing, which lets the next
     * launch start the service again.
     */
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Seconds a timed splash stays before the service is asked for the next layout.
         * showSplashScreen multiplies by 1000L, so 10 becomes a 10000 ms delay. The splash shown
         * in onCreate passes 0 and so gets no timeout.
         */
        private const val SPLASH_SCREEN_TIMEOUT_SECONDS = 10
        
        // Track if PlayerService has been initialized in this app session
        @Volatile
        private var isServiceInitialized = false
    }

    /**
     * Main dispatcher with a SupervisorJob, so a failing layout or overlay coroutine does not
     * cancel its siblings. onDestroy cancels the scope, which drops any change still waiting on
     * layoutChangeLock.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Plain monitor used only by the synchronized block in changeToNextLayout.
     */
    private val scheduleLocker = Object()
    /** Held by each layout change from stopping the current layout until the new one starts. */
    private val layoutChangeLock = Mutex()
    /**
     * Overlay layouts currently in overlayContainer, identified by scheduleId. getActions, the
     * widget checks and navWidget also read this list.
     */
    private val overlays = mutableListOf<Layout>()

    /**
     * Both containers are assigned in onCreate only after the registration check passes. An
     * instance redirected to SplashActivity never sets them.
     */
    private lateinit var contentContainer: FrameLayout
    private lateinit var overlayContainer: FrameLayout
    
    /**
     * The layout shown in contentContainer. It is null after the old layout is stopped and until
     * the replacement is prepared.
     */
    private var currentLayout: Layout? = null
    private var splashScreen: View? = null
    /**
     * Set by showSplashScreen and cleared by removeSplashScreen. The splash timeout and the
     * ShowSplashScreenException handler read it to decide whether to act.
     */
    private var showingSplash = false
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every use goes through a
     * safe call, so service actions are skipped while it is null.
     */
    private var playerService: PlayerService? = null
    /**
     * Guards unbindService in onStop, so the connection is unbound at most once per binding.
     */
    private var serviceBound = false
    /**
     * Per-instance flag recording that this activity has installed its callbacks on the service.
     */
    private var callbacksSet = false
    /**
     * Kept so onDestroy can stop the same service that initializeOrBindToService started.
     */
    private var serviceIntent: Intent? = null

    /**
     * One connection object is reused for every bind and unbind this activity makes.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            LogMessage.audit("MainActivity", "onServiceConnected", "Service connected")
            // The binder must be a PlayerService.PlayerBinder. Any other IBinder would make this
            // cast throw a ClassCastException.
            val binder = service as PlayerService.PlayerBinder
            playerService = binder.getService()
            serviceBound = true
            
            // Set up service callbacks only if this activity has not set them already
            playerService!!.let { svc ->
                if (svc.onScheduleChange == null || !callbacksSet) {
                    // A null onScheduleChange marks a service with no callbacks yet. A new
                    // activity replaces those of one that finished while the service ran on (a
                    // relaunch binds before the old instance is destroyed), and a later binding
                    // of the same instance leaves them in place.
                    callbacksSet = true
                    LogMessage.audit("MainActivity", "onServiceConnected", "Setting up service callbacks")
                    // The service may invoke these lambdas from any thread. Each one posts its
                    // work with runOnUiThread because it touches views.
                    svc.onScheduleChange = { scheduleItem ->
                        runOnUiThread {
                            changeToNextLayout(scheduleItem)
                        }
                    }
                    
                    svc.onOverlayChange = { schedules ->
                        runOnUiThread {
                            manageOverlays(schedules)
                        }
                    }
                    
                    // The duration argument is an Int, so this call resolves to the
                    // handleActionTrigger overload that routes duration triggers separately.
                    svc.onTriggerReceived = { triggerType, triggerCode, sourceId, duration ->
                        runOnUiThread {
                            handleActionTrigger(triggerType, triggerCode, sourceId, duration)
                        }
                    }
                    
                    svc.onSplashScreenShow = {
                        runOnUiThread {
                            showSplashScreen(SPLASH_SCREEN_TIMEOUT_SECONDS)
                        }
                    }
                    
                    // Initialize service and set up schedule callbacks
                    svc.initAndSetupScheduleCallbacks()
                } else {
                    // Reached when the service already has an onScheduleChange and this instance
                    // has set its callbacks, so initAndSetupScheduleCallbacks is not called again.
                    LogMessage.audit("MainActivity", "onServiceConnected", "Service callbacks already set up")
                }
            }
        }

        // Android calls this when the service's process is lost, not on unbindService. onStop
        // therefore clears serviceBound itself.
        override fun onServiceDisconnected(name: ComponentName?) {
            LogMessage.audit("MainActivity", "onServiceDisconnected", "Service disconnected")
            playerService = null
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_main)

        LogMessage.audit("MainActivity", "onCreate", "MainActivity created. isServiceInitialized = $isServiceInitialized")

        // Check if device is registered
        if (!isRegistered()) {
            // Redirect to SplashActivity for registration
            LogMessage.audit("MainActivity", "onCreate", "Device not registered, redirecting to SplashActivity")
            // An unregistered device leaves here. finish() and return stop onCreate before the
            // containers, the watchdog or the service are touched.
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        
        LogMessage.audit("MainActivity", "onCreate", "Device is registered, proceeding with MainActivity")
        // Started only on the registered path, before any view setup.
        WatchDogManager.start(this)

        // Initialize containers
        contentContainer = findViewById(R.id.content_container)
        overlayContainer = findViewById(R.id.overlay_container)

        // Set up touch listener for actions
        contentContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val point = PointF(event.x, event.y)
                handleActionTrigger("touch", "", 0, point)
            }
            true
        }

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Hide system UI
        hideSystemUI()

        // Show splash screen initially
        showSplashScreen(0)

        // Wait for container to be fully laid out before initializing service
        contentContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // The listener removes itself first so the setup runs only once, even though layout
            // passes repeat.
            override fun onGlobalLayout() {
                contentContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                LogMessage.audit("MainActivity", "onGlobalLayout", "Container ready - size: ${contentContainer.width}x${contentContainer.height}")
                
                // The player size is stored in ClientInfo before the service is started. A zero
                // width or height, for example 1920x0, recreates the activity after 1000 ms, which
                // runs onCreate and this check again.
                if (contentContainer.width > 0 && contentContainer.height > 0) {
                    ClientInfo.getInstance().playerWidth = contentContainer.width
                    ClientInfo.getInstance().playerHeight = contentContainer.height
                    initializeOrBindToService()
                } else {
                    LogMessage.error("MainActivity", "onGlobalLayout", "Container has no size! Retrying in 1 second")
                    contentContainer.postDelayed({
                        recreate()
                    }, 1000)
                }
            }
        })
    }

    /**
     * startService runs only while isServiceInitialized is false, so a recreated activity does not
     * start the service a second time. bindService runs on every call to obtain the instance.
     * Because the service was started, it keeps running after onStop unbinds until onDestroy calls
     * stopService.
     */
    private fun initializeOrBindToService() {
        // Create service intent
        serviceIntent = Intent(this, PlayerService::class.java)
        
        if (!isServiceInitialized) {
            // First time initialization - start the service
            LogMessage.audit("MainActivity", "initializeOrBindToService", "Starting new PlayerService")
            startService(serviceIntent!!)
            isServiceInitialized = true
        } else {
            // Service already running - just bind to it
            LogMessage.audit("MainActivity", "initializeOrBindToService", "PlayerService already running, just binding")
        }
        
        // Always bind to get access to the service instance
        bindService(serviceIntent!!, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * All three conditions must hold. For example, a server URI and key with an empty hardware key
     * returns false and sends the device to SplashActivity. registerCode is logged but plays no
     * part in the result.
     */
    private fun isRegistered(): Boolean {
        val settings = ApplicationSettings.getDefault()
        val hasValidSettings = settings.serverUri.isNotEmpty() && 
               settings.serverKey.isNotEmpty()
        val isReady = ApplicationSettings.isReady()
        val hasHardwareKey = settings.hardwareKey.isNotEmpty()
        
        LogMessage.audit("MainActivity", "isRegistered", "Registration check:")
        LogMessage.audit("MainActivity", "isRegistered", "  - hasValidSettings: $hasValidSettings")
        LogMessage.audit("MainActivity", "isRegistered", "  - isReady: $isReady")
        LogMessage.audit("MainActivity", "isRegistered", "  - hasHardwareKey: $hasHardwareKey")
        LogMessage.audit("MainActivity", "isRegistered", "  - registerCode: '${settings.registerCode}'")
        
        return hasValidSettings && isReady && hasHardwareKey
    }

    internal fun changeToNextLayout(schedule: ScheduleItem) {
        // A requested screenshot captures what is on screen before the change.
        if (ApplicationSettings.getDefault().screenShotRequested) ScreenShot.takeAndSend(this, contentContainer)
        // The lock only serialises launching the coroutine. The layout change itself runs later on
        // the main thread, one at a time under layoutChangeLock, so a change arriving while an
        // earlier one prepares its layout stops that layout rather than leaving it running hidden.
        synchronized(scheduleLocker) {
            Log.d(TAG, "ChangeToNextLayout: Current layout: ${currentLayout?.scheduleItem?.id}, " +
                      "New layout: ${schedule.id}")
            Log.d(TAG, "ChangeToNextLayout: Schedule changing to ${schedule.id} with file ${schedule.layoutFile} isSplash=${schedule.isSplash()}")

            // withLock makes queued changes run in launch order on the main thread. Suspension
            // inside prepareLayout keeps the lock held, so a later change waits until this one has
            // started its layout or failed.
            mainScope.launch { layoutChangeLock.withLock {
                try {
                    // Stop current layout
                    currentLayout?.let { layout ->
                        var layoutActionFinished = false
                        
                        // For an override schedule the service is asked first. If it reports true,
                        // the current layout keeps playing, the requested schedule is not shown,
                        // and return@launch also releases the lock.
                        if (layout.scheduleItem?.override == true) {
                            // Tell the service that a layout action override has finished
                            layoutActionFinished = playerService?.binder?.getService()?.notifyLayoutActionFinished(
                                layout.scheduleItem!!
                            ) ?: false
                        }
                        
                        // The old layout is stopped and detached before the new one is prepared,
                        // so the screen is empty or shows the splash during preparation.
                        if (!layoutActionFinished) {
                            layout.stop()
                            contentContainer.removeView(layout)
                            currentLayout = null
                        } else {
                            LogMessage.audit(TAG, "ChangeToNextLayout", 
                                "Layout action finished for ${layout.scheduleItem?.id}")
                            return@launch
                        }
                    }

                    // Create and prepare new layout
                    val newLayout = prepareLayout(schedule)
                    LogMessage.audit(TAG, "ChangeToNextLayout", 
                        "Prepared new layout ${newLayout.scheduleItem?.id}")
                    // currentLayout points at the new layout before the splash is removed and the
                    // layout is started.
                    currentLayout = newLayout

                    // Remove splash screen if showing
                    removeSplashScreen()

                    // Start new layout
                    LogMessage.audit(TAG, "ChangeToNextLayout", 
                        "Starting new layout ${newLayout.scheduleItem?.id}")
                    startLayout(newLayout)
                    
                    LogMessage.audit(TAG, "ChangeToNextLayout", 
                        "Layout change to ${newLayout.scheduleItem?.id} completed successfully")

                } catch (ex: ShowSplashScreenException) {
                    LogMessage.error(TAG, "ChangeToNextLayout", 
                        "Show splash screen due to exception: ${ex.message}")
                    if (!showingSplash) {
                        showSplashScreen(SPLASH_SCREEN_TIMEOUT_SECONDS)
                    }
                } catch (ex: Exception) {
                    LogMessage.error(TAG, "ChangeToNextLayout", 
                        "Layout change failed: ${ex.message}")
                    handleLayoutError(schedule, ex)
                }
            } }
        }
    }

    /**
     * Runs on the IO dispatcher and returns a loaded but unstarted Layout. Every failure is thrown
     * so the caller can choose a fallback: ShowSplashScreenException for splash or file-less
     * schedules, and IllegalStateException when CacheManager marks the layout unsafe or no ad is
     * available.
     */
    private suspend fun prepareLayout(schedule: ScheduleItem): Layout = withContext(Dispatchers.IO) {
        if (schedule.isSplash() || schedule.layoutFile.isEmpty()) {
            throw ShowSplashScreenException()
        }

        val cacheManager = CacheManager.instance
        
        if (cacheManager.isUnsafeLayout(schedule.id)) {
            throw IllegalStateException("Unsafe layout")
        }

        // The Layout takes the service's current schedule, and it is null when the service is not
        // bound.
        val layout = Layout(this@MainActivity).apply {
            this.schedule = playerService?.binder?.getSchedule()
            // Measured to the screen, so that loading scales the layout to fit it
            measure(View.MeasureSpec.makeMeasureSpec(contentContainer.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentContainer.height, View.MeasureSpec.EXACTLY))
        }

        // Ad-space schedules ask the service for an ad sized to the container in pixels, for
        // example 1920.0 by 1080.0. A missing service and a null ad both end in the same
        // exception.
        if (schedule.isAdspaceExchange) {
            // Get ad from the player service
            val service = playerService?.binder?.getService()
            if (service != null) {
                val ad = service.getAd(contentContainer.width.toDouble(), contentContainer.height.toDouble())
                if (ad != null) {
                    layout.loadFromAd(schedule, ad)
                } else {
                    throw IllegalStateException("No ad to play")
                }
            } else {
                throw IllegalStateException("No ad to play")
            }
        } else {
            layout.loadFromFile(schedule)
        }

        layout
    }

    /**
     * Adds views, so it must run on the main thread. Callers reach it from mainScope coroutines,
     * which use Dispatchers.Main.
     */
    private fun startLayout(layout: Layout) {
        LogMessage.audit("MainActivity", "StartLayout", 
            "Starting layout ${layout.scheduleItem?.id}")

        // The container background is taken from the layout before the layout view is attached.
        contentContainer.setBackgroundColor(layout.backgroundColor)
        contentContainer.addView(layout)
        layout.start()

        // Update client info
        ClientInfo.getInstance().apply {
            // scheduleItem is dereferenced with !!, so the load step must have set it.
            // controlCount is the container's child count after the layout is added.
            currentLayoutId = layout.scheduleItem!!.id
            currentlyPlaying = layout.scheduleItem!!.layoutFile
            controlCount = contentContainer.childCount
        }

        // A status report is sent on every layout start only when the setting asks for it.
        if (ApplicationSettings.getDefault().sendCurrentLayoutAsStatusUpdate) {
            ClientInfo.getInstance().notifyStatusToXmds()
        }
    }

    /**
     * Returns quietly when no service is bound. runningLayoutCount is read before the failed
     * schedule is removed, so it still counts that schedule.
     */
    private fun handleLayoutError(schedule: ScheduleItem, error: Exception) {
        val service = playerService?.binder?.getService() ?: return

        val runningLayoutCount = service.getActiveLayoutCount()

        // Ad-space schedules stay in the service because a missing ad is a per-play failure.
        if (!schedule.isAdspaceExchange) {
            Log.w(TAG, "Layout change to ${schedule.layoutFile} failed: ${error.message}")
            service.removeLayout(schedule)
        }

        // Skips to the next layout only when more than one layout is active and they are not all
        // ad-space events. For example, 3 active with 1 ad-space event calls nextLayout, while 2
        // active with 2 ad-space events falls through to the default layout.
        if (runningLayoutCount > 1 && 
            runningLayoutCount > service.getActiveAdspaceExchangeEvents()) {
            // Skip to next layout
            service.nextLayout()
        } else {
            // Jump to default layout
            if (schedule != service.getDefaultLayout() && 
                service.getDefaultLayout()?.isSplash() == false) {
                // The default layout is used only when it differs from the failed schedule and is
                // not a splash. Otherwise a timed splash is shown.
                val defaultLayout = service.getDefaultLayout()
                if (defaultLayout != null) {
                    mainScope.launch {
                        try {
                            // The default layout goes through the same preparation. If that fails
                            // too, the timed splash takes over.
                            val newLayout = prepareLayout(defaultLayout)
                            LogMessage.audit("MainActivity", "HandleLayoutError", 
                                "Showing default layout ${newLayout.scheduleItem?.id}")
                            currentLayout = newLayout
                            removeSplashScreen()
                            startLayout(newLayout)
                        } catch (ex: Exception) {
                            Log.e(TAG, "Failed to show default layout", ex)
                            showSplashScreen(SPLASH_SCREEN_TIMEOUT_SECONDS)
                        }
                    }
                }
            } else {
                showSplashScreen(SPLASH_SCREEN_TIMEOUT_SECONDS)
            }
        }
    }

    /**
     * The first pass drops overlays whose schedule is gone or marked refresh. The second pass
     * prepares each schedule that has no overlay left. Showing A and B with schedules B(refresh)
     * and C removes A and B, then prepares B and C asynchronously.
     */
    internal fun manageOverlays(schedules: List<ScheduleItem>) {
        Log.d(TAG, "Managing overlays: ${schedules.size} to show, currently showing ${overlays.size}")

        // Remove overlays we don't need or that have to be refreshed
        val overlaysToRemove = overlays.filter { overlay ->
            val matchingSchedule = schedules.find { it.scheduleId == overlay.scheduleId }
            matchingSchedule == null || matchingSchedule.refresh
        }

        for (overlay in overlaysToRemove) {
            Log.d(TAG, "Removing overlay ${overlay.scheduleId}")
            // Each overlay is stopped before its view is detached and before it leaves the list.
            overlay.stop()
            overlayContainer.removeView(overlay)
            overlays.remove(overlay)
        }

        // Add new overlays
        for (schedule in schedules) {
            val existingOverlay = overlays.find { it.scheduleId == schedule.scheduleId }
            if (existingOverlay == null) {
                // Preparation suspends, so the overlay is added later on the main thread. Failures
                // are only logged, and the schedule gets another try on the next manageOverlays
                // call.
                mainScope.launch {
                    try {
                        val newOverlay = prepareLayout(schedule)
                        // An earlier call may have added this schedule's overlay while this one
                        // was prepared.
                        if (overlays.any { it.scheduleId == schedule.scheduleId }) return@launch
                        overlays.add(newOverlay)
                        overlayContainer.addView(newOverlay)
                        newOverlay.start()
                    } catch (ex: Exception) {
                        Log.e(TAG, "Unable to prepare overlay: ${schedule.layoutFile}", ex)
                    }
                }
            }
        }
    }

    /**
     * Any previous splash view is removed first, so at most one splash view sits in the container.
     * showingSplash is set even when the view comes from the fallback path.
     */
    internal fun showSplashScreen(timeoutSeconds: Int) {
        showingSplash = true

        if (splashScreen != null) {
            contentContainer.removeView(splashScreen)
        }

        // Check for splash override
        val settings = ApplicationSettings.getDefault()
        // A non-empty splashOverride is parsed as a URI and shown letterboxed on black. Any
        // exception while building that view falls back to the bundled splash layout.
        if (settings.splashOverride.isNotEmpty()) {
            try {
                val imageView = ImageView(this)
                imageView.setImageURI(Uri.parse(settings.splashOverride))
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setBackgroundColor(Color.BLACK)
                splashScreen = imageView
                contentContainer.addView(splashScreen)
            } catch (ex: Exception) {
                // Fall back to default splash
                showDefaultSplashScreen()
            }
        } else {
            showDefaultSplashScreen()
        }

        // Set timeout to move to next layout if splash is showing for a while
        if (timeoutSeconds > 0) {
            // The callback checks showingSplash when it fires, not when it is posted. If a layout
            // has started meanwhile, the callback does nothing.
            Handler(Looper.getMainLooper()).postDelayed({
                if (showingSplash) {
                    playerService?.binder?.nextLayout()
                }
            }, timeoutSeconds * 1000L)
        }
    }

    /**
     * Inflated with a null parent and then added to contentContainer by hand.
     */
    private fun showDefaultSplashScreen() {
        val splashView = layoutInflater.inflate(R.layout.activity_main_loading, null)
        contentContainer.addView(splashView)
        splashScreen = splashView
    }

    /**
     * Clears showingSplash even when no splash view is attached, which disarms any pending splash
     * timeout.
     */
    private fun removeSplashScreen() {
        splashScreen?.let {
            contentContainer.removeView(it)
            splashScreen = null
        }
        showingSplash = false
    }

    /**
     * In this overload, triggerCode is read as the duration operation and sourceId as the widget
     * id. Any other trigger becomes a point trigger at (0, 0).
     */
    private fun handleActionTrigger(triggerType: String, triggerCode: String, sourceId: Int, duration: Int) {
        if (triggerType == "duration") {
            // Special case for duration triggers
            executeDurationTrigger(triggerCode, sourceId, duration)
        } else {
            handleActionTrigger(triggerType, triggerCode, sourceId, PointF())
        }
    }

    /**
     * Actions are checked in getActions order. The first action that matches runs, and the loop
     * stops there unless that action has bubble set. For example, with two matching touch actions
     * where the first has bubble false, only the first runs.
     */
    private fun handleActionTrigger(triggerType: String, triggerCode: String, sourceId: Int, point: PointF) {
        // Read all active actions
        val actions = getActions()

        for (action in actions) {
            // Check trigger type matches
            if (action.triggerType != triggerType) continue

            // Check source ID if specified
            if (sourceId != 0 && sourceId != action.sourceId) continue

            // Check specific trigger type requirements
            if (triggerType == "webhook") {
                // A webhook action with no trigger code matches every webhook code. One with a
                // code must match it exactly.
                if (!action.triggerCode.isNullOrEmpty() && action.triggerCode != triggerCode) continue
            }
            
            if (triggerType == "webhook" && action.source == "widget") {
                if (!isWidgetIdPlaying(action.sourceId)) continue
            }
            
            // A touch must fall inside the action's area. A widget-sourced touch action also needs
            // that widget active in the region under the point.
            if (triggerType == "touch" && !action.isPointInside(point)) continue
            
            if (triggerType == "touch" && action.source == "widget") {
                if (!isWidgetIdPlayingInRegion(point, action.sourceId)) continue
            }

            // We have a trigger - execute the action
            try {
                // A failing action is logged and does not stop the loop. The bubble check still
                // applies to it.
                executeAction(action)
            } catch (ex: Exception) {
                Log.e(TAG, "Unable to execute action", ex)
            }

            if (!action.bubble) break
        }
    }

    /**
     * Nothing runs while no service binder is available. Targets other than "screen" act on a
     * region of the current layout, identified by targetId as a string.
     */
    private fun executeAction(action: Action) {
        val binder = playerService?.binder ?: return

        when (action.actionType) {
            "previous" -> {
                if (action.target == "screen") {
                    binder.previousLayout()
                } else {
                    currentLayout?.regionPrevious(action.targetId.toString())
                }
            }
            "next" -> {
                if (action.target == "screen") {
                    binder.nextLayout()
                } else {
                    currentLayout?.regionNext(action.targetId.toString())
                }
            }
            "navLayout" -> {
                // A layout code the service cannot resolve leaves the screen unchanged. A resolved
                // schedule goes through the normal changeToNextLayout path.
                val schedule = action.layoutCode?.let { binder.getScheduleItemForLayoutCode(it) }
                if (schedule != null) {
                    changeToNextLayout(schedule)
                }
            }
            "navWidget" -> {
                val widgetId = action.widgetId
                
                // Check the currently playing layout
                if (currentLayout?.hasWidgetIdInDrawer(widgetId) == true) {
                    if (action.target == "screen") {
                        currentLayout?.executeWidget(widgetId, this) // Run in this specific layout
                    } else {
                        currentLayout?.regionChangeToWidget(action.targetId.toString(), widgetId.toString())
                    }
                    return
                }
                
                // Otherwise check the active overlays
                for (overlayLayout in overlays) {
                    if (overlayLayout.hasWidgetIdInDrawer(widgetId)) {
                        if (action.target == "screen") {
                            overlayLayout.executeWidget(widgetId, this) // Run in this specific overlay
                        } else {
                            overlayLayout.regionChangeToWidget(action.targetId.toString(), widgetId.toString())
                        }
                    }
                }
            }
            "command" -> {
                // Commands run only for the "screen" target. A failure while looking up or running
                // the command is logged.
                if (action.target == "screen") {
                    try {
                        action.commandCode?.let { code ->
                            Command.getByCode(code).run(this)
                        }
                    } catch (ex: Exception) {
                        Log.e(TAG, "Cannot run command", ex)
                    }
                }
            }
            else -> {
                Log.w(TAG, "Unknown action type: ${action.actionType}")
            }
        }
    }

    /**
     * Returns without effect when there is no binder or layout, or when no region is currently
     * showing the widget. Operations other than expire, set and extend are ignored.
     */
    private fun executeDurationTrigger(operation: String, sourceId: Int, duration: Int) {
        val binder = playerService?.binder ?: return
        val currentLayout = currentLayout ?: return
        
        val regionId = currentLayout.getRegionIdByActiveWidgetId(sourceId.toString()) ?: return
        
        when (operation) {
            "expire" -> currentLayout.regionNext(regionId)
            "set" -> currentLayout.regionSetDuration(regionId, duration)
            "extend" -> currentLayout.regionExtend(regionId, duration)
        }
    }

    /**
     * The order here, current layout then overlays in list order then service actions, decides
     * which action wins when bubble is false.
     */
    private fun getActions(): List<Action> {
        val actions = mutableListOf<Action>()

        currentLayout?.actions?.let { actions.addAll(it) }
        overlays.forEach { actions.addAll(it.actions) }

        playerService?.binder?.getActions()?.let { actions.addAll(it) }

        return actions
    }

    /**
     * Checks the current layout first and then each overlay, by widget id as a string.
     */
    private fun isWidgetIdPlaying(widgetId: Int): Boolean {
        if (currentLayout?.isWidgetIdPlaying(widgetId.toString()) == true) {
            return true
        }
        
        return overlays.any { it.isWidgetIdPlaying(widgetId.toString()) }
    }

    /**
     * Matches when the widget id text is contained in what the region under the point reports, in
     * the current layout first and then in each overlay.
     */
    private fun isWidgetIdPlayingInRegion(point: PointF, widgetId: Int): Boolean {
        currentLayout?.let { layout ->
            val activeWidgetId = layout.getCurrentWidgetIdForRegion(point.x, point.y)
            if (activeWidgetId?.contains(widgetId.toString()) == true) {
                return true
            }
        }
        
        overlays.forEach { overlay ->
            val activeWidgetId = overlay.getCurrentWidgetIdForRegion(point.x, point.y)
            if (activeWidgetId.contains(widgetId.toString())) {
                return true
            }
        }
        
        return false
    }

    /**
     * Android R and later hide the status and navigation bars through the insets controller, and
     * the bars come back only briefly on a swipe. Older versions set immersive sticky flags, which
     * are deprecated.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Hiding is reapplied each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    /**
     * Only the binding is dropped here. The started service keeps playing, and its callbacks stay
     * installed.
     */
    override fun onStop() {
        super.onStop()
        // Unbind from service, but don't stop the service
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * When finishing, the service is stopped and the flag is reset so the next launch starts it
     * again. Otherwise onScheduleChange is cleared, so the next instance sees null and installs
     * its own callbacks.
     */
    override fun onDestroy() {
        LogMessage.audit("MainActivity", "onDestroy", "MainActivity destroyed")
        
        if (isFinishing) {
            LogMessage.audit("MainActivity", "onDestroy", "Activity is finishing, cleaning up service")
            // Only stop the service when the activity is actually finishing
            serviceIntent?.let { stopService(it) }
            isServiceInitialized = false
        } else {
            // The service outlives this instance, so the next one sets its own callbacks.
            playerService?.onScheduleChange = null
        }
        
        // Cancelling the scope stops queued layout changes and overlay preparations that have not
        // finished.
        mainScope.cancel()
        super.onDestroy()
    }
}
