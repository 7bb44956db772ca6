/*
 * Runs the player's background agents and turns their events into layout changes for listeners.
 * Eight agents each get their own thread, and the embedded server runs as a coroutine. All of them
 * are started by initializeComponents and torn down by stop. Schedule-manager callbacks replace
 * the layout list and reset the index, and nextLayout and previousLayout then walk that index,
 * choosing campaign-group sub-items through counters kept in ClientInfo. After each
 * schedule-manager check, dead agents are restarted and the XMR heartbeat age is rated. Region and
 * widget commands go to whichever Layout view the caller last set.
 */
package com.solvenor.digitalsignageplayer.logic

import android.content.Context
import android.util.Log

import com.solvenor.digitalsignageplayer.action.Action
import com.solvenor.digitalsignageplayer.action.Command
import com.solvenor.digitalsignageplayer.action.DataUpdatePlayerAction
import com.solvenor.digitalsignageplayer.action.LayoutChangePlayerAction
import com.solvenor.digitalsignageplayer.action.OverlayLayoutPlayerAction
import com.solvenor.digitalsignageplayer.action.PlayerAction
import com.solvenor.digitalsignageplayer.action.PlayerActionInterface
import com.solvenor.digitalsignageplayer.action.TriggerWebhookAction
import com.solvenor.digitalsignageplayer.action.XmrSubscriber
import com.solvenor.digitalsignageplayer.adspace.Ad
import com.solvenor.digitalsignageplayer.adspace.AdspaceNoAdException
import com.solvenor.digitalsignageplayer.control.EmbeddedServer
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.rendering.Layout
import com.solvenor.digitalsignageplayer.stats.StatManager
import com.solvenor.digitalsignageplayer.xmdsAgents.DataAgent
import com.solvenor.digitalsignageplayer.xmdsAgents.FaultsAgent
import com.solvenor.digitalsignageplayer.xmdsAgents.LibraryAgent
import com.solvenor.digitalsignageplayer.xmdsAgents.LogAgent
import com.solvenor.digitalsignageplayer.xmdsAgents.RegisterAgent
import com.solvenor.digitalsignageplayer.xmdsAgents.ScheduleAndFilesAgent

import java.util.Date

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the constructor wires callbacks; no agent runs until initializeComponents is called, and
 * stop ends them all.
 */
class Schedule(private val context: Context, private val scheduleLocation: String) {
    /**
     * Built once from the context; the object goes to the XMR subscriber and its key string goes
     * to the schedule/files agent.
     */
    private val _hardwareKey: HardwareKey = HardwareKey(context)
    /**
     * SupervisorJob keeps one failing child, such as the server coroutine or a delayed wake-up,
     * from cancelling the scope and its other children; work runs on the Default dispatcher.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("ScheduleScope"))

    // Agent jobs and threads
    private val agentJobs = mutableMapOf<String, Job>()
    /**
     * The keys used here must be the same strings that agentThreadsAlive and restartAgent look up;
     * a key under any other name is never checked or restarted.
     */
    private val agentThreads = mutableMapOf<String, Thread>()

    // Housekeeping Agents
    private val _scheduleManager = ScheduleManager(context, scheduleLocation)
    private val _registerAgent = RegisterAgent(context)
    private val _libraryAgent = LibraryAgent()
    private val _logAgent = LogAgent()
    private val _faultsAgent = FaultsAgent()
    private val _dataAgent = DataAgent()
    /**
     * The schedule/files agent shares this data agent instance, and the "dataUpdate" XMR action
     * also drives it directly.
     */
    private val _scheduleAndRfAgent = ScheduleAndFilesAgent(_dataAgent)
    private val _xmrSubscriber: XmrSubscriber = XmrSubscriber(_hardwareKey)
    private val _server: EmbeddedServer = EmbeddedServer()

    // Current schedule
    private var _currentLayout = 0
    /**
     * Holds the rotation that _currentLayout indexes; it is replaced whole by the schedule-manager
     * callbacks and changed in place only by removeLayout.
     */
    private var _layoutSchedule: MutableList<ScheduleItem> = mutableListOf()
    /**
     * Set from a toMutableList copy of the manager's overlays on each new schedule;
     * layoutFileModified flags entries in it for refresh.
     */
    private var _overlaySchedule: List<ScheduleItem> = mutableListOf()

    // Current layout view
    private var currentLayoutView: Layout? = null

    /**
     * Set by wakeUpXmds and consumed by the register-complete callback, so only a register cycle
     * that was asked for goes on to wake the schedule/files agent.
     */
    private var _triggerScheduleOnRegisterComplete = false
    /**
     * Becomes true in stop and is never cleared, so isRunning stays false afterwards and
     * server-closed events are ignored.
     */
    private var _stopCalled: Boolean = false

    // Event listeners
    var scheduleChangeListener: ScheduleChangeListener? = null
    /**
     * A null listener means the event is dropped; an overlay change always carries the whole
     * overlay list, even when it is empty.
     */
    var overlayChangeListener: OverlayChangeListener? = null
    /**
     * Receives both webhook triggers and duration operations, told apart by the triggerType
     * string.
     */
    var triggerReceivedListener: TriggerReceivedListener? = null

    /**
     * Each anonymous listener below only forwards to a private handler further down, so the
     * handling logic lives in those methods.
     */
    init {
        Log.i(TAG, "XMDS Location: " + ApplicationSettings.getDefault().xiboClientXmdsXmds)

        // Wire up the agent events
        _scheduleManager.setOnNewScheduleAvailableListener(object : ScheduleManager.OnNewScheduleAvailableListener {
            override fun onNewScheduleAvailable() {
                _scheduleManager_OnNewScheduleAvailable()
            }
        })
        _scheduleManager.setOnRefreshScheduleListener(object : ScheduleManager.OnRefreshScheduleListener {
            override fun onRefreshSchedule() {
                _scheduleManager_OnRefreshSchedule()
            }
        })
        _scheduleManager.setOnScheduleManagerCheckCompleteListener(object : ScheduleManager.OnScheduleManagerCheckCompleteListener {
            override fun onScheduleManagerCheckComplete() {
                _scheduleManager_OnScheduleManagerCheckComplete()
            }
        })

        // A reconfigure request from the register agent restarts the XMR subscriber in place.
        _registerAgent.onXmrReconfigureListener = object : RegisterAgent.OnXmrReconfigureListener {
            override fun onXmrReconfigure() {
                restartXmr()
            }
        }
        // Completion is handled in _registerAgent_OnRegisterComplete, which is where a requested
        // collection continues to the schedule/files agent.
        _registerAgent.onRegisterCompleteListener = object : RegisterAgent.OnRegisterCompleteListener {
            override fun onRegisterComplete(error: Boolean) {
                _registerAgent_OnRegisterComplete(error)
            }
        }

        // These fields are set here, before initializeComponents starts that agent's thread.
        _scheduleAndRfAgent.currentScheduleManager = _scheduleManager
        _scheduleAndRfAgent.scheduleLocation = scheduleLocation
        _scheduleAndRfAgent.hardwareKey = _hardwareKey.key
        _scheduleAndRfAgent.onFullyProvisionedListener = object : ScheduleAndFilesAgent.OnFullyProvisionedListener {
            override fun onFullyProvisioned() {
                _requiredFilesAgent_OnFullyProvisioned()
            }
        }
        // The reported path is relative to the library; layoutFileModified prefixes it with
        // libraryPath before comparing it with schedule items.
        _scheduleAndRfAgent.onCompleteListener = object : ScheduleAndFilesAgent.OnCompleteListener {
            override fun onComplete(path: String) {
                layoutFileModified(path)
            }
        }

        _xmrSubscriber.setHardwareKey(_hardwareKey)
        _xmrSubscriber.setOnActionListener(object : XmrSubscriber.OnActionListener {
            override fun onAction(action: PlayerActionInterface) {
                _xmrSubscriber_OnAction(action)
            }
        })

        // Closing is only treated as a failure when stop has not been called; see
        // _server_OnServerClosed.
        _server.onServerClosedListener = object : EmbeddedServer.OnServerClosedListener {
            override fun onServerClosed() {
                _server_OnServerClosed()
            }
        }
        _server.onTriggerReceivedListener = object : EmbeddedServer.OnTriggerReceivedListener {
            override fun onTriggerReceived(triggerCode: String, sourceId: Int) {
                embeddedServerOnTriggerReceived(triggerCode, sourceId)
            }
        }
        _server.onDurationReceivedListener = object : EmbeddedServer.OnDurationReceivedListener {
            override fun onDurationReceived(operation: String, sourceId: Int, duration: Int) {
                embeddedServerOnDurationReceived(operation, sourceId, duration)
            }
        }
    }

    /**
     * Gets one item to show: the next rotation entry, a cycle sub-item, or a layout asked for
     * directly.
     */
    interface ScheduleChangeListener {
        fun onScheduleChange(scheduleItem: ScheduleItem)
    }

    /**
     * Gets the full overlay list each time, so the listener has to reconcile it against what is on
     * screen.
     */
    interface OverlayChangeListener {
        fun onOverlayChange(overlays: List<ScheduleItem>)
    }

    /**
     * triggerType is "webhook" with duration 0, or "duration" with the operation name passed as
     * triggerCode.
     */
    interface TriggerReceivedListener {
        fun onTriggerReceived(triggerType: String, triggerCode: String, sourceId: Int, duration: Int)
    }

    /**
     * Can be called more than once. Existing jobs are cancelled and live threads are interrupted
     * first, which can block the caller for up to 2 seconds per thread before the new agents
     * start.
     */
    fun initializeComponents() {
        LogMessage.audit(TAG, "initializeComponents", "=== STARTING COMPONENT INITIALIZATION ===")

        // Clean up any existing jobs/threads
        agentJobs.values.forEach { it.cancel() }
        agentJobs.clear()

        // A thread that has not ended within 2000 ms is still dropped from the map, so it is no
        // longer tracked and may keep running beside its replacement.
        agentThreads.values.forEach { thread ->
            if (thread.isAlive) {
                thread.interrupt()
                try {
                    thread.join(2000) // Wait up to 2 seconds for thread to stop
                } catch (e: InterruptedException) {
                    LogMessage.error(TAG, "initializeComponents", "Interrupted while stopping ${thread.name}")
                }
            }
        }
        agentThreads.clear()

        // === SERVER - runs as a coroutine ===
        agentJobs["server"] = coroutineScope.launch {
            LogMessage.audit(TAG, "EmbeddedServer", "Starting embedded server coroutine")
            try {
                // The server runs inside the coroutine. If it throws, the exception is logged and
                // the job completes, and agentThreadsAlive then reports the server as dead.
                _server.run()
            } catch (e: Exception) {
                LogMessage.error(TAG, "EmbeddedServer", "Exception: ${e.message}")
            }
        }

        // === REGISTER AGENT ===
        val registerThread = Thread {
            LogMessage.audit(TAG, "RegisterAgent", "Thread started: ${Thread.currentThread().name}")
            try {
                // When run() returns or throws, the thread ends; agentThreadsAlive then reports it
                // dead, and the next check restarts it. The same pattern repeats for each agent
                // below.
                _registerAgent.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "RegisterAgent", "Thread interrupted")
                // Thread was interrupted - this is expected when stopping
            } catch (e: Exception) {
                LogMessage.error(TAG, "RegisterAgent", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "RegisterAgent", "Thread ended")
        }.apply {
            name = "RegisterAgent-Thread"
            // Non-daemon threads keep the process alive until they finish, which is why stop
            // interrupts and joins each one.
            isDaemon = false
            start()
        }
        // Stored only after start(), so the map never holds a thread that was never started.
        agentThreads["registerAgent"] = registerThread

        // === SCHEDULE AND RF AGENT ===
        val scheduleAndRfThread = Thread {
            LogMessage.audit(TAG, "ScheduleAndRfAgent", "Thread started: ${Thread.currentThread().name}")
            try {
                _scheduleAndRfAgent.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "ScheduleAndRfAgent", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "ScheduleAndRfAgent", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "ScheduleAndRfAgent", "Thread ended")
        }.apply {
            name = "ScheduleAndRfAgent-Thread"
            isDaemon = false
            start()
        }
        agentThreads["scheduleAndRfAgent"] = scheduleAndRfThread

        // === DATA AGENT ===
        val dataThread = Thread {
            LogMessage.audit(TAG, "DataAgent", "Thread started: ${Thread.currentThread().name}")
            try {
                _dataAgent.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "DataAgent", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "DataAgent", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "DataAgent", "Thread ended")
        }.apply {
            name = "DataAgent-Thread"
            isDaemon = false
            start()
        }
        agentThreads["dataAgent"] = dataThread

        // === SCHEDULE MANAGER ===
        val scheduleManagerThread = Thread {
            LogMessage.audit(TAG, "ScheduleManager", "Thread started: ${Thread.currentThread().name}")
            try {
                _scheduleManager.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "ScheduleManager", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "ScheduleManager", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "ScheduleManager", "Thread ended")
        }.apply {
            name = "ScheduleManager-Thread"
            isDaemon = false
            start()
        }
        agentThreads["scheduleManager"] = scheduleManagerThread

        // === LIBRARY AGENT ===
        val libraryThread = Thread {
            LogMessage.audit(TAG, "LibraryAgent", "Thread started: ${Thread.currentThread().name}")
            try {
                _libraryAgent.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "LibraryAgent", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "LibraryAgent", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "LibraryAgent", "Thread ended")
        }.apply {
            name = "LibraryAgent-Thread"
            isDaemon = false
            start()
        }
        agentThreads["libraryAgent"] = libraryThread

        // === LOG AGENT ===
        val logThread = Thread {
            LogMessage.audit(TAG, "LogAgent", "Thread started: ${Thread.currentThread().name}")
            try {
                _logAgent.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "LogAgent", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "LogAgent", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "LogAgent", "Thread ended")
        }.apply {
            name = "LogAgent-Thread"
            isDaemon = false
            start()
        }
        agentThreads["logAgent"] = logThread

        // === FAULTS AGENT ===
        val faultsThread = Thread {
            LogMessage.audit(TAG, "FaultsAgent", "Thread started: ${Thread.currentThread().name}")
            try {
                _faultsAgent.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "FaultsAgent", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "FaultsAgent", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "FaultsAgent", "Thread ended")
        }.apply {
            name = "FaultsAgent-Thread"
            isDaemon = false
            start()
        }
        agentThreads["faultsAgent"] = faultsThread

        // === XMR SUBSCRIBER ===
        val xmrThread = Thread {
            LogMessage.audit(TAG, "XmrSubscriber", "Thread started: ${Thread.currentThread().name}")
            try {
                _xmrSubscriber.run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, "XmrSubscriber", "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, "XmrSubscriber", "Exception: ${e.message}")
                e.printStackTrace()
            }
            LogMessage.audit(TAG, "XmrSubscriber", "Thread ended")
        }.apply {
            name = "XmrSubscriber-Thread"
            isDaemon = false
            start()
        }
        agentThreads["xmrSubscriber"] = xmrThread

        // === STATMANAGER ===
        try {
            // The database is opened before start; any exception from either call is only logged,
            // and the agents above keep running.
            StatManager.getInstance().initDatabase(context)
            StatManager.getInstance().start()
        } catch (e: Exception) {
            LogMessage.error(TAG, "StatManager", "Exception: ${e.message}")
        }

        LogMessage.audit(TAG, "initializeComponents", "=== COMPONENT INITIALIZATION COMPLETED ===")

        // Log the status of all components
        agentJobs.forEach { (name, job) ->
            LogMessage.audit(TAG, "AgentJob", "$name: Active=${job.isActive}, Completed=${job.isCompleted}, Cancelled=${job.isCancelled}")
        }

        // This is a snapshot taken right after start(), so an agent that failed at once can
        // already show TERMINATED here.
        agentThreads.forEach { (name, thread) ->
            LogMessage.audit(TAG, "AgentThread", "$name: Alive=${thread.isAlive}, State=${thread.state}")
        }
    }

    /**
     * Names are matched in restartAgent. Replacing the value for an existing key during forEach
     * does not change the map's structure.
     */
    private fun checkAndRestartDeadAgents() {
        // Check and restart dead threads
        agentThreads.forEach { (name, thread) ->
            if (!thread.isAlive) {
                LogMessage.audit(TAG, "checkAndRestartDeadAgents", "Restarting dead thread: $name")
                // A terminated Java Thread cannot be started again, so restartAgent builds a fresh
                // thread and stores it under the same key.
                restartAgent(name)
            }
        }

        // Check and restart dead coroutines
        agentJobs.forEach { (name, job) ->
            if (!job.isActive) {
                // isActive is false both for a cancelled job and for one whose server.run()
                // returned or threw, so either case is relaunched.
                LogMessage.audit(TAG, "checkAndRestartDeadAgents", "Restarting dead coroutine: $name")
                restartAgent(name)
            }
        }
    }

    /**
     * Takes the new rotation and overlays from the schedule manager and publishes item 0 at once.
     * It does not go through nextLayout, which would advance the index to 1 first.
     */
    private fun _scheduleManager_OnNewScheduleAvailable() {
        Log.d(TAG, "_scheduleManager_OnNewScheduleAvailable: New Schedule Available")
        Log.d(TAG, "_scheduleManager_OnNewScheduleAvailable: ${_scheduleManager.currentOverlaySchedule.size} overlays")
        Log.d(TAG, "_scheduleManager_OnNewScheduleAvailable: ${_scheduleManager.currentSchedule.size} normal schedules")

        _overlaySchedule = _scheduleManager.currentOverlaySchedule.toMutableList()
        _layoutSchedule = _scheduleManager.currentSchedule
        // The index is reset to 0 because the old one may point past the end of the new list or at
        // a different item.
        _currentLayout = 0 // Current layout is reset when the layout is changed.

        // Increment playcount if campaign based
        if (_layoutSchedule.isNotEmpty() && _layoutSchedule[0].isCyclePlayback) {
            // The first item is published directly here, skipping nextLayout's playcount
            // bookkeeping, so its campaign group's playcount is incremented here instead.
            ClientInfo.getInstance().incrementCampaignGroupPlaycount(_layoutSchedule[0].cycleGroupKey)
        }

        //Publish the data to whoever is listening
        if (_layoutSchedule.isNotEmpty()) {
            // With an empty schedule no layout is published, but overlays still are, so an empty
            // overlay list reaches the listener and can clear overlays.
            scheduleChangeListener?.onScheduleChange(_layoutSchedule[0])
        }
        overlayChangeListener?.onOverlayChange(_overlaySchedule)
    }

    /**
     * Swaps in the list without resetting _currentLayout or publishing, so the playing layout
     * stays until the next change. A now out-of-range index is handled by nextLayout's wrap and
     * getCurrentLayout's bounds check.
     */
    private fun _scheduleManager_OnRefreshSchedule() {
        // We do this to refresh any campaign based layouts
        _layoutSchedule = _scheduleManager.currentSchedule
    }

    /**
     * Runs after each schedule-manager check. It restarts any agent found dead, writes the status
     * marker only when all agents are alive, and rates the XMR heartbeat age.
     */
    private fun _scheduleManager_OnScheduleManagerCheckComplete() {
        val xmrNetworkAddress = ApplicationSettings.getDefault().xmrNetworkAddress
        val isXmrConfigured = xmrNetworkAddress != null && xmrNetworkAddress.isNotEmpty()
        // Date(0) is the epoch; Date equality compares milliseconds, so this is false until a
        // heartbeat has been recorded.
        val isLastHeartbeatRecorded = _xmrSubscriber.lastHeartBeat != Date(0)
        // Without an address or a first heartbeat, no heartbeat-age rating or XMR restart happens
        // in this method.
        val xmrShouldBeRunning = isXmrConfigured && isLastHeartbeatRecorded

        // Check if agent threads are still alive
        if (!agentThreadsAlive()) {
            // Only threads and jobs that are already dead get restarted; live ones are left
            // untouched.
            LogMessage.error(TAG, "_scheduleManager_OnScheduleManagerCheckComplete", "Agent threads/XMR is dead")
            // Check individual threads and restart if needed
            checkAndRestartDeadAgents()
        }

        // Checked again after the restarts; a freshly started thread or launched job counts as
        // alive, so the marker can still be written in this same pass.
        if (!agentThreadsAlive()) {
            LogMessage.error(TAG, "OnScheduleManagerCheckComplete", "Agent threads/XMR is dead, not updating status.json")
        } else {
            // The status marker file is updated only while every agent is alive, so a stale marker
            // shows that the agents stopped.
            ClientInfo.getInstance().updateStatusMarkerFile()
        }

        // Three tiers. A heartbeat older than one hour marks XMR "Long term Inactive" and restarts
        // it; one between 5 minutes and an hour old only marks it "Inactive"; a newer one leaves
        // the status alone. For example, 90 minutes ago leads to a restart, and 10 minutes ago
        // leads to "Inactive".
        if (xmrShouldBeRunning) {
            // 1 hour ago
            val oneHourMs = 1000 * 60 * 60
            // oneHourMs is 3,600,000, which fits in an Int; it is widened to Long when subtracted
            // from Date().time.
            val oneHourAgo = Date(Date().time - oneHourMs)
            if (_xmrSubscriber.lastHeartBeat.before(oneHourAgo)) {
                ClientInfo.getInstance().xmrSubscriberStatus = "Long term Inactive (${ApplicationSettings.getDefault().xmrNetworkAddress}), last activity: ${_xmrSubscriber.lastHeartBeat}"
                LogMessage.info(TAG, "OnScheduleManagerCheckComplete", "XMR heart beat last received over an hour ago.")
                // Attempt to restart XMR
                restartXmr()
            } else {
                // 5 minutes ago
                val fiveMinutesMs = 1000 * 60 * 5
                // fiveMinutesMs is 300,000 ms; this branch is only reached when the heartbeat is
                // at most an hour old.
                val fiveMinutesAgo = Date(Date().time - fiveMinutesMs)
                if (_xmrSubscriber.lastHeartBeat.before(fiveMinutesAgo)) {
                    ClientInfo.getInstance().xmrSubscriberStatus = "Inactive (${ApplicationSettings.getDefault().xmrNetworkAddress}), last activity: ${_xmrSubscriber.lastHeartBeat}"
                    LogMessage.audit(TAG, "OnScheduleManagerCheckComplete", "XMR heart beat last received over 5 minutes ago.")
                }
            }
        }
    }

    /**
     * Returns true only when all eight named threads are alive and the "server" job is active. A
     * missing key counts as dead because null == true is false, so after stop clears the maps this
     * returns false.
     */
    private fun agentThreadsAlive(): Boolean {
        // Check if critical threads are still alive
        val threadsAlive = agentThreads["registerAgent"]?.isAlive == true &&
                agentThreads["scheduleAndRfAgent"]?.isAlive == true &&
                agentThreads["dataAgent"]?.isAlive == true &&
                agentThreads["scheduleManager"]?.isAlive == true &&
                agentThreads["libraryAgent"]?.isAlive == true &&
                agentThreads["logAgent"]?.isAlive == true &&
                agentThreads["faultsAgent"]?.isAlive == true &&
                agentThreads["xmrSubscriber"]?.isAlive == true

        // Server is a coroutine, so check its Job status
        val serverAlive = agentJobs["server"]?.isActive == true

        // Both groups must be alive; the logs that follow say which group failed.
        val allAlive = threadsAlive && serverAlive

        if (!allAlive) {
            LogMessage.error(TAG, "agentThreadsAlive", "Dead agents detected!")
            LogMessage.error(TAG, "agentThreadsAlive", "Threads alive: $threadsAlive, Server alive: $serverAlive")
        }

        return allAlive
    }
    /**
     * Wakes the schedule/files agent only when the register succeeded and a collection was
     * requested through wakeUpXmds. The flag is cleared either way, so a failed register drops the
     * request until wakeUpXmds is called again.
     */
    private fun _registerAgent_OnRegisterComplete(error: Boolean) {
        if(!error && _triggerScheduleOnRegisterComplete){
            _scheduleAndRfAgent.wakeUp()
        }
        _triggerScheduleOnRegisterComplete = false // reset
    }

    /**
     * Dispatches on the action's name string; names not listed below are ignored.
     */
    private fun _xmrSubscriber_OnAction(action: PlayerActionInterface) {
        when(action.actionName){
            "collectNow"-> {
                wakeUpXmds()
            }
            "changeLayout" -> {
                val action = (action as LayoutChangePlayerAction)
                // Mode "replace" replaces the pending layout-change actions; any other mode adds
                // this one to them.
                if (action.changeMode == "replace")
                    _scheduleManager.replaceLayoutChangeActions(action)
                else
                    _scheduleManager.addLayoutChangeAction(action)

                // If files are still needed, the XMDS cycle runs: register, then the
                // schedule/files agent, then the fully-provisioned callback, which calls runNow.
                // Otherwise the schedule manager re-evaluates right away.
                if(action.isDownloadRequired()){
                    wakeUpXmds()
                }
                else {
                    _scheduleManager.runNow()
                }
            }
            "overlayLayout" ->{
                val action = (action as OverlayLayoutPlayerAction)
                    _scheduleManager.addOverlayLayoutAction(action)

                // Same choice as for a layout change: download through XMDS first, or apply at
                // once.
                if(action.isDownloadRequired()){
                    wakeUpXmds()
                }
                else
                    _scheduleManager.runNow()

            }
            "revertToSchedule"->{
                // Pending change actions are cleared before runNow, so the rebuilt schedule
                // contains only scheduled layouts.
                _scheduleManager.clearLayoutChangeActions()
                _scheduleManager.runNow()
            }
            "dataUpdate" ->{
                // PlayerAction Data Update.
                // Force update of the specific widget, then wake up DataAgent
                val action = (action as? DataUpdatePlayerAction)?: return
                val widgetId = action.widgetId
                // The widget is forced first and the agent woken second, so the wake-up pass
                // includes that widget.
                _dataAgent.forceUpdateWidget(widgetId)
                _dataAgent.wakeUp()
            }
            "triggerWebhook"-> {
                // PlayerAction Trigger Webhook
                // Pass the trigger code on as a webhook trigger
                val action = (action as TriggerWebhookAction)
                // Source id 0 marks a trigger that came over XMR rather than from an
                // embedded-server client.
                embeddedServerOnTriggerReceived(action.triggerCode,0)
            }
            "purgeAll"-> {
                _libraryAgent.purgeAll()
            }
            "commandAction" -> {
                try {
                    // The code is looked up and run in one step; an unknown code and a failing
                    // command both end up in the same log line.
                    Command.getByCode((action as PlayerAction).commandCode).run(context)
                } catch (e: Exception) {
                    LogMessage.error(TAG, "commandAction", "Cannot run command: ${e.message}")
                }
            }
        }
    }

    /**
     * Marks every pending action as downloaded and re-runs the schedule manager, so actions that
     * waited on files can take effect.
     */
    private fun _requiredFilesAgent_OnFullyProvisioned() {
        _scheduleManager.setAllActionsDownloaded()
        _scheduleManager.runNow()
    }

    /**
     * Restarts the server only if its coroutine has already ended. If the close is reported while
     * the job is still active, nothing happens here, and the next agent check picks it up once the
     * job ends.
     */
    private fun _server_OnServerClosed() {
        // If stop() was called, we know the server is closed and don't complain
        if (!_stopCalled) {
            // Only restart if we didn't stop cleanly
            if (agentJobs["server"]?.isActive == false) {
                LogMessage.audit(TAG, "_server_OnServerClosed", "Server died unexpectedly, restarting...")
                restartAgent("server")
            }
        }
    }

    /**
     * Passes a duration operation from the embedded server on as a trigger of type "duration".
     */
    private fun embeddedServerOnDurationReceived(operation: String, sourceId: Int, duration: Int) {
        triggerReceivedListener?.onTriggerReceived("duration", operation, sourceId, duration)
    }

    /**
     * The flag is set before waking the register agent, so its completion callback continues to
     * the schedule/files agent. Log and fault uploads follow 20 seconds later in a coroutine,
     * without blocking the caller; each call launches its own delayed wake-up.
     */
    fun wakeUpXmds() {
        _triggerScheduleOnRegisterComplete = true
        _registerAgent.wakeUp()

        coroutineScope.launch{
            delay(20000)  // Delay in milliseconds

            // Wake up Logs and Faults after the delay
            _logAgent.wakeUp()
            _faultsAgent.wakeUp()
        }
    }
    fun restartXmr() {
        try {
            Log.i(TAG, "Restarting XMR subscriber")
            // Any exception from the restart is caught and logged, so callers such as the
            // heartbeat check keep going.
            _xmrSubscriber.restart()
        }
        catch (e: Exception){
            LogMessage.error(TAG, "restartXmr", "Unable to restart XMR: ${e.message}")
        }
    }

    /**
     * The flag is set and the listeners are detached first, so callbacks fired during shutdown
     * trigger no restarts, schedule wake-ups or trigger events.
     */
    fun stop() {
        _stopCalled = true;
        _registerAgent.onRegisterCompleteListener = null
        _server.onTriggerReceivedListener = null
        _server.onDurationReceivedListener = null
        _server.onServerClosedListener = null


        // All threads are interrupted before any join, so they wind down together and the 5-second
        // waits overlap instead of adding up from a cold start.
        agentThreads.values.forEach { thread ->
            if (thread.isAlive) {
                LogMessage.audit(TAG, "stop", "Interrupting thread: ${thread.name}")
                thread.interrupt()
            }
        }

        // Wait for threads to finish
        agentThreads.values.forEach { thread ->
            if (thread.isAlive) {
                try {
                    thread.join(5000) // Wait up to 5 seconds
                    if (thread.isAlive) {
                        LogMessage.error(TAG, "stop", "Thread ${thread.name} did not stop gracefully")
                    } else {
                        LogMessage.audit(TAG, "stop", "Thread ${thread.name} stopped successfully")
                    }
                } catch (e: InterruptedException) {
                    LogMessage.error(TAG, "stop", "Interrupted while waiting for ${thread.name} to stop")
                }
            }
        }
        // With the maps cleared, agentThreadsAlive and isRunning report false from here on.
        agentThreads.clear()

        // Stop housekeeping agents
        _registerAgent.stop()
        _scheduleAndRfAgent.stop()
        _scheduleManager.stop()
        _dataAgent.stop()
        _libraryAgent.stop()
        _logAgent.stop()
        _faultsAgent.stop()
        _xmrSubscriber.stop()
        _server.stop()

        // StatManager is a shared singleton, so stopping it here also affects any other user of
        // that instance.
        StatManager.getInstance().stop()

        // Cancel coroutine jobs
        agentJobs.values.forEach { it.cancel() }
        // The server job is cancelled only after _server.stop(); cancellation does not interrupt
        // server.run() if it never suspends.
        agentJobs.clear()
    }

    fun previousLayout() {
        Log.d(TAG, "PreviousLayout: called.")
        // Stepping back two and then calling nextLayout (which steps forward one) gives a net move
        // of one item back. For example, at index 3 this goes to 1, and nextLayout then shows 2.
        // When the result drops below zero it wraps by the size, so nextLayout lands on the item
        // before: with 5 items at index 0, -2 becomes 3 and nextLayout shows 4; at index 1 it shows 0.
        _currentLayout -= 2
        // With an empty schedule the index ends at -2; nextLayout then moves it to -1, wraps it to
        // 0, and publishes nothing.
        if (_currentLayout < 0)
            _currentLayout += _layoutSchedule.size
        this.nextLayout()
    }

    fun nextLayout() {
        Log.d(TAG, "NextLayout: called")
        // Catch a trigger and change the current layout. The list is read once, so a new
        // schedule arriving on the schedule manager thread meanwhile can't shorten it under the
        // index.
        val layoutSchedule = _layoutSchedule
        // The advance wraps at the end. With 3 items at index 2, the index becomes 3, which is >=
        // 3, so it resets to 0.
        _currentLayout++
        if (_currentLayout >= layoutSchedule.size)
            _currentLayout = 0

        if (layoutSchedule.isNotEmpty()) {
            var scheduleItem: ScheduleItem = layoutSchedule[_currentLayout]
            Log.d(TAG, "NextLayout: ${scheduleItem.layoutFile}, Interrupt: ${scheduleItem.isInterrupt()}, Cycle based: ${scheduleItem.isCyclePlayback}")
            // A campaign-group entry. ClientInfo keeps a sequence and a playcount per
            // cycleGroupKey. Once the playcount reaches cyclePlayCount, the sequence advances and
            // wraps; otherwise the playcount is incremented. Example: with cyclePlayCount 2,
            // playcount 2, sequence 1 and 3 sub-items, the sequence becomes 2.
            if (scheduleItem.isCyclePlayback) {
                // Get the current campaign group sequence from clientinfo
                var sequence = ClientInfo.getInstance().getCampaignGroupSequence(scheduleItem.cycleGroupKey)

                // Check if the playcount has been reached
                if (ClientInfo.getInstance().getCampaignGroupPlaycount(scheduleItem.cycleGroupKey) >= scheduleItem.cyclePlayCount) {
                    // Move on to the next item in the sequence, wrapping around
                    sequence++
                    if (sequence >= scheduleItem.cycleScheduleItems.size)
                        sequence = 0
                    ClientInfo.getInstance().setCampaignGroupSequence(scheduleItem.cycleGroupKey, sequence)
                }
                else {
                    ClientInfo.getInstance().incrementCampaignGroupPlaycount(scheduleItem.cycleGroupKey)
                }

                // Sequence 0 publishes the outer entry itself rather than cycleScheduleItems[0];
                // sequence 2 publishes cycleScheduleItems[2].
                if (sequence > 0) {
                    scheduleItem = scheduleItem.cycleScheduleItems[sequence]
                }
            }

            //Publish the data to whoever is listening
            scheduleChangeListener?.onScheduleChange(scheduleItem)
        }
    }

    fun regionNext(regionId: String) {
        // Region and widget commands go to the view set by setCurrentLayoutView; with no view they
        // do nothing or return null, false or an empty list.
        currentLayoutView?.regionNext(regionId)
    }

    fun regionPrevious(regionId: String) {
        currentLayoutView?.regionPrevious(regionId)
    }

    fun regionExtend(regionId: String, duration: Int) {
        currentLayoutView?.regionExtend(regionId, duration)
    }

    fun regionSetDuration(regionId: String, duration: Int) {
        currentLayoutView?.regionSetDuration(regionId, duration)
    }

    fun regionChangeToWidget(regionId: String, widgetId: String) {
        currentLayoutView?.regionChangeToWidget(regionId, widgetId)
    }

    fun getRegionIdByActiveWidgetId(widgetId: String): String? {
        return currentLayoutView?.getRegionIdByActiveWidgetId(widgetId)
    }

    fun isWidgetIdPlaying(widgetId: String): Boolean {
        return currentLayoutView?.isWidgetIdPlaying(widgetId) ?: false
    }

    fun getCurrentWidgetIdForRegion(x: Float, y: Float): List<String> {
        return currentLayoutView?.getCurrentWidgetIdForRegion(x, y) ?: emptyList()
    }

    fun getActions(): List<Action> {
        // Returns the schedule manager's current action list directly.
        return _scheduleManager.currentActionsSchedule
    }

    fun setCurrentLayoutView(layoutView: Layout?) {
        // The caller must set this to the layout on screen, and null once it is gone, or region
        // commands reach a stale view.
        currentLayoutView = layoutView
    }

    fun getCurrentLayout(): ScheduleItem? {
        val layoutSchedule = _layoutSchedule
        // Returns the rotation entry at the index, not the campaign sub-item nextLayout may have
        // shown; null when the index is past the end after a refresh.
        return if (layoutSchedule.isNotEmpty() && _currentLayout < layoutSchedule.size) {
            layoutSchedule[_currentLayout]
        } else {
            null
        }
    }

    fun getDefaultLayout(): ScheduleItem? {
        return _scheduleManager.currentDefaultLayout
    }

    fun getActiveLayouts(): Int {
        return _layoutSchedule.size
    }

    fun getActiveAdspaceExchangeEvents(): Int {
        // Counts the entries in the current rotation flagged as adspace exchange.
        return _layoutSchedule.count { it.isAdspaceExchange }
    }

    fun removeLayout(item: ScheduleItem) {
        // If the Schedule is empty after removing the item, re-add a Splash Layout
        _layoutSchedule.remove(item)
        if (_layoutSchedule.isEmpty()) {
            _layoutSchedule.add(ScheduleItem.splash())
        }
    }

    /**
     * Shows the layout at once without touching the rotation or _currentLayout; an invalid or
     * unknown layout is only logged.
     */
    fun changeToLayout(layoutId: Int) {
        try {
            val layoutFile = getScheduleItemForLayoutCode(layoutId.toString())
            scheduleChangeListener?.onScheduleChange(layoutFile)
        } catch (e: Exception) {
            LogMessage.error(TAG, "changeToLayout", "Failed to change to layout $layoutId: ${e.message}")
        }
    }

    /**
     * Resolves the code to an id, requires "<id>.xlf" to be valid and not marked unsafe, then
     * builds an item with only id and layoutFile set. For example, id 12 gives libraryPath/12.xlf;
     * a failed check throws.
     */
    fun getScheduleItemForLayoutCode(layoutCode: String): ScheduleItem {
        val layoutId = CacheManager.getInstance().getLayoutId(layoutCode)
        if (!CacheManager.getInstance().isValidPath("$layoutId.xlf") || CacheManager.getInstance().isUnsafeLayout(layoutId)) {
            LogMessage.error(TAG, "getScheduleItemForLayoutCode", "Invalid layout file for layoutId: $layoutId")
            throw Exception("Layout Invalid. Id = $layoutId")
        }
        return ScheduleItem().apply {
            id = layoutId
            layoutFile = ApplicationSettings.getDefault().libraryPath + "/" + layoutId + ".xlf"
        }
    }

    /**
     * Returns true only when the schedule manager removed a completed change action for this item,
     * which also triggers a re-run; an exception gives false.
     */
    fun notifyLayoutActionFinished(item: ScheduleItem): Boolean {
        var isAllChangesComplete = false
        try {
            if (_scheduleManager.removeLayoutChangeActionIfComplete(item)) {
                _scheduleManager.runNow()
                isAllChangesComplete = true
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "NotifyLayoutActionFinished", "Unable to check layout change actions. E = ${e.message}")
        }
        return isAllChangesComplete
    }

    fun wakeUpScheduleManager() {
        _scheduleManager.runNow()
    }

    /**
     * Reacts to a layout file that was downloaded again. The relative name is joined to
     * libraryPath before comparing; for example, "12.xlf" with libraryPath "/lib" matches
     * "/lib/12.xlf". Nothing happens unless expireModifiedLayouts is on.
     */
    private fun layoutFileModified(layout: String) {
        Log.i(TAG, "LayoutFileModified: Layout file changed: $layout")

        // Verify the ApplicationSettings
        if (!ApplicationSettings.getDefault().expireModifiedLayouts) return

        // Check to see if any of the overlays we are currently rendering are affected
        var triggerChange = false
        for (overlay in _overlaySchedule) {
            if (overlay.layoutFile == ApplicationSettings.getDefault().libraryPath + "/" + layout) {
                // All matching overlays are flagged, and the listener is told once afterwards with
                // the whole list.
                overlay.refresh = true
                triggerChange = true
            }
        }

        if (triggerChange) {
            overlayChangeListener?.onOverlayChange(_overlaySchedule)
        }

        try {
            // The bounds check guards against an index left past the end by a refresh. Only the
            // entry at the index is compared, so a cycle sub-item that is playing is not matched
            // here.
            if (_layoutSchedule.isNotEmpty() && _currentLayout < _layoutSchedule.size && _layoutSchedule[_currentLayout].layoutFile == ApplicationSettings.getDefault().libraryPath + "/" + layout) {
                // check validity of the files used in the current layout
                var isLayoutValid = true
                if (CacheManager.getInstance().isValidPath(layout)) {
                    for (dependant in _layoutSchedule[_currentLayout].dependents) {
                        // Blank dependent entries are skipped rather than treated as missing
                        // files.
                        if (dependant.isNullOrEmpty()) continue
                        if (!CacheManager.getInstance().isValidPath(dependant)) {
                            isLayoutValid = false
                            break
                        }
                    }
                } else {
                    isLayoutValid = false
                }

                // If the layout or any dependent is no longer valid, the schedule is rebuilt.
                // Otherwise nextLayout moves on so the new file gets loaded; with a single item
                // the index wraps from 1 back to 0 and the same layout is published again, which
                // reloads it.
                if (!isLayoutValid) {
                    LogMessage.audit(TAG, "LayoutFileModified", "The current layout is now invalid, refreshing the current schedule.")
                    _scheduleManager.refreshSchedule = true
                    _scheduleManager.runNow()
                } else {
                    LogMessage.audit(TAG, "LayoutFileModified", "Forcing the current layout to change: $layout")
                    nextLayout()
                }
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "layoutFileModified", "Unable to determine current layout with exception " + e.message)
        }
    }

    /**
     * Delegates to the schedule manager; the annotation marks AdspaceNoAdException for the case
     * where no ad is available.
     */
    @Throws(AdspaceNoAdException::class)
    fun getAd(width: Double, height: Double, isUseWidget: Boolean, partner: String): Ad {
        return _scheduleManager.getAd(width, height, isUseWidget, partner)
    }

    @Throws(AdspaceNoAdException::class)
    fun getAd(width: Double, height: Double): Ad {
        return _scheduleManager.getAd(width, height)
    }

    fun embeddedServerOnTriggerReceived(triggerCode: String, sourceId: Int) {
        // Webhook triggers always carry duration 0, since only "duration" operations use that
        // field.
        triggerReceivedListener?.onTriggerReceived("webhook", triggerCode, sourceId, 0)
    }

    fun isRunning(): Boolean {
        // False after stop, or whenever any agent thread or the server job is dead.
        return !_stopCalled && agentThreadsAlive()
    }
    /**
     * Builds a multi-line text report; it calls agentThreadsAlive, which logs errors when an agent
     * is dead.
     */
    fun getScheduleStatus(): String {
        val sb = StringBuilder()
        sb.append("Schedule Status:\n")
        sb.append("- Stop Called: $_stopCalled\n")
        sb.append("- Current Layout: $_currentLayout\n")
        sb.append("- Layout Schedule Size: ${_layoutSchedule.size}\n")
        sb.append("- Overlay Schedule Size: ${_overlaySchedule.size}\n")
        sb.append("- Agents Alive: ${agentThreadsAlive()}\n")
        sb.append("- XMR Last Heartbeat: ${_xmrSubscriber.lastHeartBeat}\n")

        sb.append("Native Threads:\n")
        agentThreads.forEach { (name, thread) ->
            sb.append("- $name: ${if (thread.isAlive) "Alive" else "Dead"} (${thread.state})\n")
        }

        sb.append("Coroutines:\n")
        agentJobs.forEach { (name, job) ->
            sb.append("- $name: ${if (job.isActive) "Active" else "Inactive"}\n")
        }
        return sb.toString()
    }

    fun forceRefreshSchedule() {
        // Setting refreshSchedule before runNow makes the next run rebuild the schedule rather
        // than only re-check it.
        _scheduleManager.refreshSchedule = true
        _scheduleManager.runNow()
    }

    fun getXmrStatus(): String {
        val xmrNetworkAddress = ApplicationSettings.getDefault().xmrNetworkAddress
        // A null or empty address counts as not configured.
        val isXmrConfigured = xmrNetworkAddress != null && xmrNetworkAddress.isNotEmpty()

        return if (isXmrConfigured) {
            "XMR: ${ApplicationSettings.getDefault().xmrNetworkAddress}, Last HB: ${_xmrSubscriber.lastHeartBeat}"
        } else {
            "XMR: Not configured"
        }
    }

    fun getAgentStatus(): Map<String, Boolean> {
        // Combines thread liveness and job activity into one map; with Kotlin map plus, a key
        // present in both would take the job's value.
        return agentThreads.mapValues { it.value.isAlive } + agentJobs.mapValues { it.value.isActive }
    }

    /**
     * Names not listed are ignored. The server case cancels any existing job before launching a
     * new one under the same key.
     */
    fun restartAgent(agentName: String) {
        LogMessage.audit(TAG, "restartAgent", "Restarting agent: $agentName")

        when (agentName) {
            "xmrSubscriber" -> restartThread(agentName) { _xmrSubscriber.run() }
            "scheduleManager" -> restartThread(agentName) { _scheduleManager.run() }
            "libraryAgent" -> restartThread(agentName) { _libraryAgent.run() }
            "registerAgent" -> restartThread(agentName) { _registerAgent.run() }
            "scheduleAndRfAgent" -> restartThread(agentName) { _scheduleAndRfAgent.run() }
            "server" -> {
                agentJobs[agentName]?.cancel()
                agentJobs[agentName] = coroutineScope.launch {
                    LogMessage.audit(TAG, "EmbeddedServer", "Restarted coroutine")
                    try {
                        _server.run()
                    } catch (e: Exception) {
                        LogMessage.error(TAG, "EmbeddedServer", "Exception: ${e.message}")
                    }
                }
            }
            "dataAgent" -> restartThread(agentName) { _dataAgent.run() }
            "faultsAgent" -> restartThread(agentName) { _faultsAgent.run() }
            "logAgent" -> restartThread(agentName) { _logAgent.run() }
        }
    }

    /** Runs the agent again on a new thread named after it; the old thread is interrupted. */
    private fun restartThread(agentName: String, run: () -> Unit) {
        // The old thread is interrupted but not joined before its replacement starts.
        agentThreads[agentName]?.interrupt()
        // For example, "scheduleAndRfAgent" becomes the label "ScheduleAndRfAgent" and the thread
        // name "ScheduleAndRfAgent-Thread-Restart".
        val label = agentName.replaceFirstChar { it.uppercase() }
        // The map entry is replaced at once, so status queries see only the new thread.
        agentThreads[agentName] = Thread {
            LogMessage.audit(TAG, label, "Restarted thread: ${Thread.currentThread().name}")
            try {
                run()
            } catch (e: InterruptedException) {
                LogMessage.audit(TAG, label, "Thread interrupted")
            } catch (e: Exception) {
                LogMessage.error(TAG, label, "Exception: ${e.message}")
            }
        }.apply {
            name = "$label-Thread-Restart"
            isDaemon = false
            start()
        }
    }


    companion object {
        /**
         * Tag used for every log line this class writes.
         */
        private const val TAG = "ScheduleClass"
    }
}
