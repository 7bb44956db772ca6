/*
 * Drives the welcome screen that waits for the CMS to authorize this display, and reports progress
 * through a StateFlow of WelcomeUiState. startPolling collects a timer flow, and each tick
 * launches checkAuthorizationStatus, which calls registerDisplay over XMDS and reads the code
 * attribute of the XML reply. A READY reply goes to RegisterAgent, whose callback runs
 * onAuthorized to stop polling and set isAuthorized; any other reply or an error only updates the
 * message. The isPolling flag is the switch that both the timer flow and its collector read.
 * backToSetup clears the stored registration values and asks the UI to return to setup.
 */
package com.solvenor.digitalsignageplayer.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.HardwareKey
import com.solvenor.digitalsignageplayer.xmds.Xmds
import com.solvenor.digitalsignageplayer.xmdsAgents.RegisterAgent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class WelcomeViewModel(private val context: Context) : ViewModel() {

    private val _uiState = MutableStateFlow(WelcomeUiState())
    val uiState: StateFlow<WelcomeUiState> = _uiState.asStateFlow()

    private val hardwareKey = HardwareKey(context)
    /**
     * Set by startPolling, cleared by stopPolling, and read by both the timer flow and its
     * collector, so ticks are ignored once it is false.
     */
    internal var isPolling = false

    companion object {
        private const val TAG = "WelcomeViewModel"
    }

    // Start checking for authorization automatically using Flow
    fun startPolling() {
        // Stops a second call from starting another collector; a repeat call while polling is
        // running does nothing.
        if (isPolling) return

        isPolling = true
        LogMessage.audit(TAG, "startPolling", "Starting authorization polling with Flow")

        viewModelScope.launch {
            // The flow's first tick arrives at once, so a check runs here as well as through the
            // direct call below. Collection ends only when the flow breaks out after stopPolling
            // or when viewModelScope is cancelled.
            createPollingFlow().collect {
                if (isPolling) {
                    checkAuthorizationStatus()
                }
            }
        }

        // Check immediately
        checkAuthorizationStatus()
    }

    // Stop checking
    fun stopPolling() {
        LogMessage.audit(TAG, "stopPolling", "Stopping authorization polling")
        // Nothing is cancelled directly: the timer flow sees the flag after its current delay and
        // exits, and the collector skips any tick already emitted.
        isPolling = false
    }

    // Check current authorization status
    internal fun checkAuthorizationStatus() {
        // Each call launches its own coroutine, so calls that overlap run their requests at the
        // same time, and whichever finishes last writes the final state.
        viewModelScope.launch {
            try {
                LogMessage.audit(TAG, "checkAuthorizationStatus", "Checking authorization status...")

                val applicationSettings = ApplicationSettings.default
                _uiState.value = _uiState.value.copy(isChecking = true, errorMessage = null)

                val xmds = Xmds().apply {
                    url = applicationSettings.xiboClientXmdsXmds + "&method=registerDisplay"
                    useDefaultCredentials = false
                    credentials = null // Anonymous access for authorization
                }

                // Registration parameters
                val serverKey = applicationSettings.serverKey
                val hardwareKeyValue = applicationSettings.hardwareKey
                val displayName = applicationSettings.displayName
                val clientType = "android"
                val clientVersion = applicationSettings.clientVersion
                val clientCodeVersion = applicationSettings.clientCodeVersion
                val operatingSystem = HardwareKey.getOperatingSystemAsJson()
                val macAddress = hardwareKey.mac
                val xmrChannel = hardwareKey.channelId
                // A missing XMR public key is sent as an empty string rather than null.
                val xmrPubKey = hardwareKey.getXmrPublicKey() ?: ""
                val playerType = ""

                // Make registerDisplay call to check status
                val response = xmds.registerDisplay(
                    serverKey,
                    hardwareKeyValue,
                    displayName,
                    clientType,
                    clientVersion,
                    clientCodeVersion,
                    operatingSystem,
                    macAddress,
                    xmrChannel,
                    xmrPubKey,
                    playerType
                )

                LogMessage.audit(TAG, "checkAuthorizationStatus", "registerDisplay response received")

                // Parse XML response to check status
                val dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
                val db = dbf.newDocumentBuilder()
                val doc = db.parse(response.byteInputStream())
                val rootNode = doc.documentElement
                // Only the root element's code attribute decides the outcome; a missing attribute
                // or any value other than READY takes the waiting branch.
                val code = rootNode.getAttribute("code")

                if (code == "READY") {
                    LogMessage.audit(TAG, "checkAuthorizationStatus", "Device is READY")
                    // Let RegisterAgent process the response, with onAuthorized as callback
                    RegisterAgent.processRegisterXml(response) {
                        onAuthorized()
                    }
                } else {
                    LogMessage.audit(TAG, "checkAuthorizationStatus", "Device status: $code")
                    // lastCheckTime records when the server last answered with a status that was
                    // not ready.
                    _uiState.value = _uiState.value.copy(
                        isChecking = false,
                        message = "Display is registered and awaiting authorization from an Administrator in the CMS.",
                        lastCheckTime = System.currentTimeMillis()
                    )
                }

            } catch (e: Exception) {
                LogMessage.error(TAG, "checkAuthorizationStatus", "Error checking authorization: ${e.message}")
                // Network, XML parsing and RegisterAgent failures all end here. The error text is
                // appended to the waiting message, and polling goes on with the next tick.
                _uiState.value = _uiState.value.copy(
                    isChecking = false,
                    errorMessage = e.message,
                    message = "Display is registered and awaiting authorization from an Administrator in the CMS.\n\nPlease wait...\n\nError: ${e.message}"
                )
            }
        }
    }

    // Called when authorization is successful; the UI observes isAuthorized
    internal fun onAuthorized() {
        LogMessage.audit(TAG, "onAuthorized", "Device authorized! Stopping polling...")
        // Stopping first sets the flag to false before isAuthorized is published, so later ticks
        // run no further checks.
        stopPolling()
        _uiState.value = _uiState.value.copy(
            isAuthorized = true,
            message = "Authorization successful! Redirecting to main screen..."
        )
    }

    // Clear registration state and return to setup
    fun backToSetup() {
        LogMessage.audit(TAG, "backToSetup", "Clearing registration state...")

        // Stop polling first
        stopPolling()

        try {
            // Clear all registration data and save
            val applicationSettings = ApplicationSettings.default
            applicationSettings.registerCode = "" // Clear register code
            applicationSettings.hash = ""
            applicationSettings.serverUri = ""
            applicationSettings.serverKey = ""
            applicationSettings.displayName = ""
            applicationSettings.hardwareKey = ""
            // If any step throws, shouldGoToSetup stays unset and the error is shown instead.
            applicationSettings.save()

            // Signal that we need to go back to setup screen
            _uiState.value = _uiState.value.copy(
                shouldGoToSetup = true
            )

        } catch (e: Exception) {
            LogMessage.error(TAG, "backToSetup", "Error clearing registration state: ${e.message}")
            _uiState.value = _uiState.value.copy(
                errorMessage = "Error clearing settings: ${e.message}"
            )
        }
    }

    /**
     * viewModelScope is cancelled after this, which ends the collector; clearing the flag also
     * makes a running flow loop exit.
     */
    override fun onCleared() {
        super.onCleared()
        stopPolling()
        LogMessage.audit(TAG, "onCleared", "ViewModel cleared, polling stopped")
    }

    // ===== FLOW-BASED POLLING =====

    /**
     * Create a Flow that emits at regular intervals for authorization checking
     * Starts immediately, then continues every [ApplicationSettings.registerPollingInterval] seconds
     */
    private fun createPollingFlow(): Flow<Long> = flow {
        var tick = 0L
        // The flow is cold and starts only when collected, so stopPolling may already have run by
        // then.
        if (!isPolling) return@flow // Don't emit at all if polling is disabled

        // Emit the first tick immediately
        emit(tick)

        while (true) {
            // The interval is read on every loop, so a changed setting applies from the next wait;
            // for example, a value of 30 gives a 30000 ms delay.
            val settings = ApplicationSettings.default
            val intervalMs = settings.registerPollingInterval * 1000L
            delay(intervalMs) // Wait the specified interval
            tick++

            // Only emit if polling is still active
            if (isPolling) {
                emit(tick)
            } else {
                // Breaking ends the flow normally, which completes the collect call in
                // startPolling.
                break // Exit the flow completely
            }
        }
    }
}
