/*
 * Keeps a signage Schedule alive inside a foreground Android service and exposes it to bound
 * clients. onCreate posts a low-importance notification, starts in the foreground, initializes the
 * stats database and retries CacheManager setup every two seconds until ApplicationSettings is
 * ready. The Schedule is only built once a client has assigned at least one callback property and
 * calls initAndSetupScheduleCallbacks; until both conditions hold, that method reschedules itself
 * on the main looper. Schedule events flow through listener objects into those callback
 * properties, while PlayerBinder forwards client commands back to the Schedule, returning null,
 * false, 0 or an empty list when no Schedule exists.
 */
package com.solvenor.digitalsignageplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.action.Action
import com.solvenor.digitalsignageplayer.adspace.Ad
import com.solvenor.digitalsignageplayer.adspace.AdspaceNoAdException
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.Schedule
import com.solvenor.digitalsignageplayer.logic.ScheduleItem
import com.solvenor.digitalsignageplayer.stats.StatManager

class PlayerService : Service() {

    companion object {
        private const val TAG = "PlayerService"
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "PlayerServiceChannel"
        @Volatile
        private var isScheduleCreated = false
    }

    /**
     * Stays null until initAndSetupScheduleCallbacks creates it, and is set back to null in
     * onDestroy after stop().
     */
    private var schedule: Schedule? = null
    /**
     * Guards Schedule creation and listener wiring, and also wraps delivery of schedule-change
     * events, so an event cannot reach onScheduleChange while wiring is in progress.
     */
    private val scheduleLocker = Any()
    /**
     * Incremented by onBind and onRebind and decremented by onUnbind; it is only written to the
     * audit log and never stops the service.
     */
    private var boundClients = 0

    /**
     * Arguments are passed through unchanged from the Schedule's trigger listener as triggerType,
     * triggerCode, sourceId and duration.
     */
    var onTriggerReceived: ((String, String, Int, Int) -> Unit)? = null
    var onScheduleChange: ((ScheduleItem) -> Unit)? = null
    var onOverlayChange: ((List<ScheduleItem>) -> Unit)? = null
    var onSplashScreenShow: (() -> Unit)? = null

    /**
     * Each method reads the schedule field at call time, so calls made before the Schedule exists
     * simply return null, false, 0 or an empty list.
     */
    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService

        fun nextLayout() = this@PlayerService.nextLayout()
        fun previousLayout() = this@PlayerService.previousLayout()
        fun getScheduleItemForLayoutCode(layoutCode: String): ScheduleItem? = this@PlayerService.getScheduleItemForLayoutCode(layoutCode)
        fun notifyLayoutActionFinished(scheduleItem: ScheduleItem): Boolean = this@PlayerService.notifyLayoutActionFinished(scheduleItem)
        fun removeLayout(scheduleItem: ScheduleItem) = this@PlayerService.removeLayout(scheduleItem)
        fun getDefaultLayout(): ScheduleItem? = this@PlayerService.getDefaultLayout()
        fun getActiveLayoutCount(): Int = this@PlayerService.getActiveLayoutCount()
        fun getActiveAdspaceExchangeEvents(): Int = this@PlayerService.getActiveAdspaceExchangeEvents()
        @Throws(AdspaceNoAdException::class)
        fun getAd(width: Double, height: Double): Ad? = this@PlayerService.getAd(width,height)
        fun regionNext(regionId: String) = schedule?.regionNext(regionId)
        fun regionPrevious(regionId: String) = schedule?.regionPrevious(regionId)
        fun regionExtend(regionId: String, duration: Int) = schedule?.regionExtend(regionId, duration)
        fun regionSetDuration(regionId: String, duration: Int) = schedule?.regionSetDuration(regionId, duration)
        fun regionChangeToWidget(regionId: String, widgetId: String) = schedule?.regionChangeToWidget(regionId, widgetId)
        fun getRegionIdByActiveWidgetId(widgetId: String) = schedule?.getRegionIdByActiveWidgetId(widgetId)
        fun isWidgetIdPlaying (widgetId : String) = schedule?.isWidgetIdPlaying(widgetId) ?: false
        fun getCurrentWidgetIdForRegion (x : Float , y : Float) : List<String> = schedule?.getCurrentWidgetIdForRegion(x , y) ?: emptyList()
        fun getActions () : List<Action> = schedule?.getActions() ?: emptyList()
        /**
         * Both checks are needed: schedule can be non-null while the flag is false, because a
         * failure in initAndSetupScheduleCallbacks resets only the flag.
         */
        fun isScheduleReady(): Boolean = schedule != null && isScheduleCreated
        fun getSchedule(): Schedule? = schedule
    }

    val binder = PlayerBinder()

    /**
     * True as soon as any one of the four callbacks is assigned, not all of them; for example,
     * setting only onScheduleChange is enough to let the Schedule be built.
     */
    private fun isCallbacksSetup(): Boolean {
        return onScheduleChange != null || onOverlayChange != null ||
                onTriggerReceived != null || onSplashScreenShow != null
    }

    override fun onCreate() {
        super.onCreate()

        LogMessage.audit(TAG, "onCreate", "PlayerService created. isScheduleCreated = $isScheduleCreated")


        // Criar notificação para evitar que o serviço seja morto
        createNotificationChannel()
        // The channel has to exist before this call on API 26 and above, which is why
        // createNotificationChannel runs first.
        startForeground(NOTIFICATION_ID, createNotification())

        if (!isScheduleCreated) {
            try {
                // A failure here is only logged; cache setup still proceeds.
                StatManager.getInstance().initDatabase(this)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize database", e)
            }
            initializeWhenReady()
        } else {
            LogMessage.audit(TAG, "onCreate", "Schedule already created, skipping initialization")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Garantir que o serviço continue rodando
        LogMessage.audit(TAG, "onStartCommand", "Service start command received")
        // START_STICKY asks the system to recreate the service after killing it, passing a null
        // intent, which is why the intent parameter is nullable.
        return START_STICKY
    }

    /**
     * Polls on the main looper every 2000 ms with no retry limit until ApplicationSettings is
     * ready; a CacheManager failure after that point is logged once and not retried.
     */
    private fun initializeWhenReady() {
        if (ApplicationSettings.isReady()) {
            LogMessage.audit(TAG, "initializeWhenReady", "ApplicationSettings is ready, proceeding with initialization")
            try {
                CacheManager.getInstance().setCacheManager()
                LogMessage.audit(TAG, "initializeWhenReady", "CacheManager initialized successfully")
            } catch (e: Exception) {
                LogMessage.error(TAG, "initializeWhenReady", "Failed to initialize CacheManager ${e.message}")
            }
        } else {
            LogMessage.audit(TAG, "initializeWhenReady", "ApplicationSettings not ready, retrying...")
            Handler(Looper.getMainLooper()).postDelayed({
                initializeWhenReady()
            }, 2000)
        }
    }

    /**
     * Has three outcomes: create and wire a new Schedule, rewire listeners on an existing one, or
     * retry in 2000 ms. For example, with settings ready but no callback assigned yet, isReady is
     * false and the call is reposted.
     */
    fun initAndSetupScheduleCallbacks() {
        synchronized(scheduleLocker) {

            val isReady = (ApplicationSettings.isReady() && isCallbacksSetup())

            LogMessage.audit(TAG, "initAndSetupScheduleCallbacks", "Entry: " +
                    "isCallbacksSetup=${isCallbacksSetup()}, " +
                    "schedule=${if (schedule == null) "null" else "exists"}, "+
                    "isReady=$isReady, "+
                    "isScheduleCreated=$isScheduleCreated")


            if (isReady && !isScheduleCreated) {
                try {
                    LogMessage.audit(TAG, "initAndSetupScheduleCallbacks", "Creating new Schedule instance")
                    schedule = Schedule(this, ApplicationSettings.getDefault().scheduleLocation)
                    // The flag is raised before listeners and initializeComponents run, so a
                    // repeated call made while this block is still working takes the rewire branch
                    // instead of creating a second Schedule.
                    isScheduleCreated = true

                    // The listener reads the onScheduleChange property each time an event fires,
                    // so a client that reassigns the property later is picked up without rewiring.
                    schedule?.scheduleChangeListener = object : Schedule.ScheduleChangeListener {
                        override fun onScheduleChange(scheduleItem: ScheduleItem) {
                            synchronized(scheduleLocker) {
                                LogMessage.audit(TAG, "onScheduleChange", "Schedule changed: ${scheduleItem.id} - ${scheduleItem.layoutFile}")
                                onScheduleChange?.invoke(scheduleItem)
                            }
                        }
                    }

                    schedule?.overlayChangeListener = object : Schedule.OverlayChangeListener {
                        override fun onOverlayChange(overlays: List<ScheduleItem>) {
                            onOverlayChange?.invoke(overlays)
                        }
                    }

                    schedule?.triggerReceivedListener = object : Schedule.TriggerReceivedListener {
                        override fun onTriggerReceived(triggerType: String, triggerCode: String, sourceId: Int, duration: Int) {
                            onTriggerReceived?.invoke(triggerType, triggerCode, sourceId, duration)
                        }
                    }

                    LogMessage.audit(TAG, "initAndSetupScheduleCallbacks", "About to call schedule.initializeComponents()")
                    // Called only after all three listeners are attached, so events raised during
                    // initialization reach the callbacks.
                    schedule?.initializeComponents()
                    LogMessage.audit(TAG, "initAndSetupScheduleCallbacks", "schedule.initializeComponents() completed")


                } catch (e: Exception) {
                    LogMessage.error(TAG, "initAndSetupScheduleCallbacks", "Failed to initialize schedule: ${e.message}")
                    e.printStackTrace()
                    // Clearing the flag lets a later call try to create the Schedule again;
                    // onSplashScreenShow tells the client that playback could not start.
                    isScheduleCreated = false // Resetar em caso de erro
                    // Mostrar splash screen el algo está mal
                    onSplashScreenShow?.invoke()
                }
            } else if (isScheduleCreated && schedule != null) {
                // Reached when a Schedule already exists, such as when a client binds again; the
                // listeners are replaced and the Schedule is not rebuilt. The replacement change
                // listener does not write the audit log entry that the first one writes.
                LogMessage.audit(TAG, "initAndSetupScheduleCallbacks", "Schedule already exists, just updating callbacks")
                // Apenas atualizar os callbacks
                schedule?.scheduleChangeListener = object : Schedule.ScheduleChangeListener {
                    override fun onScheduleChange(scheduleItem: ScheduleItem) {
                        synchronized(scheduleLocker) {
                            onScheduleChange?.invoke(scheduleItem)
                        }
                    }
                }

                schedule?.overlayChangeListener = object : Schedule.OverlayChangeListener {
                    override fun onOverlayChange(overlays: List<ScheduleItem>) {
                        onOverlayChange?.invoke(overlays)
                    }
                }

                schedule?.triggerReceivedListener = object : Schedule.TriggerReceivedListener {
                    override fun onTriggerReceived(triggerType: String, triggerCode: String, sourceId: Int, duration: Int) {
                        onTriggerReceived?.invoke(triggerType, triggerCode, sourceId, duration)
                    }
                }
            } else {
                LogMessage.audit(TAG, "initAndSetupScheduleCallbacks", "ApplicationSettings not ready or callbacks not setup, retrying...")
                // The posted retry enters scheduleLocker again on the main thread and repeats
                // every 2000 ms with no retry limit.
                Handler(Looper.getMainLooper()).postDelayed({
                    initAndSetupScheduleCallbacks()
                }, 2000)
            }
        }
    }


    // Métodos que fazem a ponte entre o binder e o schedule
    fun nextLayout() { schedule?.nextLayout() }
    fun previousLayout() { schedule?.previousLayout() }
    fun getScheduleItemForLayoutCode(layoutCode: String): ScheduleItem? = schedule?.getScheduleItemForLayoutCode(layoutCode)
    /**
     * Returns false when no Schedule exists yet.
     */
    fun notifyLayoutActionFinished(scheduleItem: ScheduleItem): Boolean = schedule?.notifyLayoutActionFinished(scheduleItem) ?: false
    fun removeLayout(scheduleItem: ScheduleItem) { schedule?.removeLayout(scheduleItem) }
    fun getDefaultLayout(): ScheduleItem? = schedule?.getDefaultLayout()
    /**
     * Delegates to getActiveLayouts and returns 0 before the Schedule exists.
     */
    fun getActiveLayoutCount(): Int = schedule?.getActiveLayouts() ?: 0
    fun getActiveAdspaceExchangeEvents(): Int = schedule?.getActiveAdspaceExchangeEvents() ?: 0
    @Throws(AdspaceNoAdException::class)
    fun getAd(width: Double, height: Double): Ad? = schedule?.getAd(width,height)

    override fun onBind(intent: Intent?): IBinder? {
        boundClients++
        LogMessage.audit(TAG, "onBind", "Client bound. Total bound clients: $boundClients")
        // The same PlayerBinder instance is returned to every client.
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true below makes later binds arrive through onRebind instead of onBind, which
        // is why onRebind also increments the count.
        boundClients--
        LogMessage.audit(TAG, "onUnbind", "Client unbound. Remaining bound clients: $boundClients")
        // Não parar o service automaticamente
        return true // Permitir rebind
    }

    override fun onRebind(intent: Intent?) {
        boundClients++
        LogMessage.audit(TAG, "onRebind", "Client rebound. Total bound clients: $boundClients")
        super.onRebind(intent)
    }

    override fun onDestroy() {
        LogMessage.audit(TAG, "onDestroy", "PlayerService destroyed")
        // The Schedule is stopped before the flag is cleared, so the next service instance
        // rebuilds it from scratch.
        schedule?.stop()
        schedule = null
        isScheduleCreated = false
        boundClients = 0
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "VK Player Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(): Notification {
        // A small icon must be set, or the system rejects the foreground notification.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VK Player Running")
            .setContentText("Digital signage is active")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
    }
}
