/*
 * Keeps a ZeroMQ SUB connection to the configured XMR address, decrypts each channel message with
 * the RSA private key from the hardware key, and turns its JSON action into a player action object
 * passed to the registered listener. run() is the long-lived loop: each pass connects through
 * connectAndListen, which polls and hands messages to processMessage, then always tears the socket
 * down in stopInternal and waits up to 60 seconds on a fresh latch before reconnecting. restart()
 * and stop() may be called from other threads; they only set an atomic flag and count the latch
 * down, and the loop thread closes the socket it owns. Progress and errors are written to
 * ClientInfo's xmrSubscriberStatus.
 */
package com.solvenor.digitalsignageplayer.action

import android.util.Log
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.HardwareKey
import com.solvenor.digitalsignageplayer.logic.OpenSslInterop
import java.security.KeyPair
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.zeromq.SocketType
import org.zeromq.ZMQ

/**
 * Subscribes to XMR messages over a ZeroMQ SUB socket and turns them into player actions.
 */
class XmrSubscriber(
    private var hardwareKey: HardwareKey
) {
    /**
     * Starts at construction time and moves forward only when an "H" heartbeat arrives; it is
     * shown in the status after a disconnect.
     */
    var lastHeartBeat: Date = Date()
    /**
     * Checked by both loops, so once set the subscriber ends after its current receive or wait and
     * is not reconnected.
     */
    private val forceStop = AtomicBoolean(false)
    /**
     * Ends the current receive loop only; run() clears it at the start of every pass.
     */
    private val restartRequested = AtomicBoolean(false)
    /**
     * Replaced on every pass of run(), so a countdown affects only the wait of the pass in
     * progress.
     */
    @Volatile private var currentLatch: CountDownLatch? = null
    private val manualReset = CountDownLatch(1)
    /**
     * Written in connectAndListen and cleared in stopInternal, both on the thread running run().
     */
    private var zmqContext: ZMQ.Context? = null
    private var zmqSocket: ZMQ.Socket? = null

    companion object {
        private const val TAG = "XmrSubscriber"
        /**
         * Lives in the companion, so it is shared by every instance: only one subscriber can be
         * inside a connect-and-wait pass at a time, and the lock is held through the 60 second
         * wait too.
         */
        private val _locker = Object()
    }

    /**
     * The key's XMR key pair and channelId are read when a connection starts, so a new key takes
     * effect on the next reconnect.
     */
    fun setHardwareKey(key: HardwareKey) {
        hardwareKey = key
    }

    /**
     * Blocks the calling thread until stop() or an interrupt. For example, an empty or "DISABLED"
     * address makes each pass only set the status and wait up to 60 seconds, so a changed setting
     * is picked up within a minute.
     */
    fun run() {
        Log.i(TAG, "Thread Started")
        
        while (!forceStop.get()) {
            synchronized(_locker) {
                try {
                    // A new latch is needed because a counted-down latch never waits again.
                    currentLatch = CountDownLatch(1)
                    restartRequested.set(false)
                    val networkAddress = ApplicationSettings.default.xmrNetworkAddress
                    
                    if (networkAddress.isNotEmpty() && networkAddress != "DISABLED") {
                        val rsaKey = hardwareKey.getXmrKey()
                        
                        try {
                            connectAndListen(networkAddress, rsaKey)
                        } finally {
                            // Runs even when connectAndListen throws or is interrupted, so no
                            // socket or context carries over into the next pass.
                            stopInternal()
                        }
                        
                        Log.i(TAG, "Socket Disconnected, waiting to reconnect.")
                        ClientInfo.getInstance().xmrSubscriberStatus = 
                            "Disconnected, waiting to reconnect, last activity: $lastHeartBeat"
                    } else {
                        ClientInfo.getInstance().xmrSubscriberStatus = "Not configured or Disabled"
                    }
                } catch (_ex: InterruptedException) {
                    // Interrupts from connectAndListen arrive here after the finally has closed
                    // the socket, and end the thread without reconnecting.
                    Log.i(TAG, "Thread interrupted")
                    return
                } catch (ex: Exception) {
                    Log.e(TAG, "Unable to Subscribe: ${ex.message}")
                    ClientInfo.getInstance().xmrSubscriberStatus = ex.message ?: "Unknown error"
                }
                
                try {
                    if (!forceStop.get()) {
                        // Returns at once after restart() or stop() counts down the latch;
                        // otherwise the reconnect is delayed by up to 60 seconds.
                        currentLatch?.await(60, TimeUnit.SECONDS)
                    }
                } catch (e: InterruptedException) {
                    Log.i(TAG, "Sleep interrupted")
                    return
                }
            }
        }
        
        Log.i(TAG, "Subscriber Stopped")
    }

    /**
     * Returns normally when a flag is set or a receive error breaks the loop; socket setup
     * failures and interrupts are rethrown to run().
     */
    private fun connectAndListen(networkAddress: String, rsaKey: KeyPair) {
    val context = ZMQ.context(1)
    zmqContext = context
    val socket = context?.socket(SocketType.SUB)
    zmqSocket = socket
    
    if (socket != null) {
        try {
            // Set socket options
            socket.setReceiveTimeOut(5000) // 5 second timeout
            socket.setLinger(0) // Don't wait on close
            
            // Connect to XMR publisher
            socket.connect(networkAddress)
            
            // Subscribe to channel messages
            val channelIdBytes = hardwareKey.channelId.toByteArray(Charsets.UTF_8)
            // ZeroMQ SUB filtering matches topic prefixes, so these two subscriptions admit any
            // topic that starts with the channel id or with "H".
            socket.subscribe(channelIdBytes)
            
            // Also subscribe to heartbeats
            val heartbeatBytes = "H".toByteArray(Charsets.UTF_8)
            socket.subscribe(heartbeatBytes)
            
            ClientInfo.getInstance().xmrSubscriberStatus = 
                "Connected to $networkAddress. Waiting for messages."
            Log.i(TAG, "Connected to XMR: $networkAddress")
            
            // Main message loop
            while (!forceStop.get() && !restartRequested.get() && !Thread.currentThread().isInterrupted) {
                try {
                    // Flag 1 is ZMQ.DONTWAIT, so this returns null at once when nothing is queued;
                    // the loop then sleeps 100 ms, which is how the flags and interrupts are
                    // checked between messages.
                    val topic = socket.recvStr(1)
                    
                    if (topic != null) {
                        processMessage(topic, socket, rsaKey)
                    } else {
                        // No message available, small sleep
                        Thread.sleep(100)
                    }
                } catch (ex: InterruptedException) {
                    // An interrupt (Schedule.stop) ends the subscriber thread.
                    throw ex
                } catch (ex: Exception) {
                    // While stopping, the error is swallowed and the loop condition ends the loop
                    // instead.
                    if (!forceStop.get()) {
                        Log.e(TAG, "Receive error: ${ex.message}")
                        break
                    }
                }
            }
            
        } catch (ex: Exception) {
            Log.e(TAG, "Socket error: ${ex.message}")
            throw ex
        }
    }
}

    /**
     * Each non-heartbeat message is read as topic, encrypted key and encrypted body. Any failure
     * here is logged and written to the status without ending the receive loop.
     */
    private fun processMessage(topic: String, socket: ZMQ.Socket, rsaKey: KeyPair) {
    try {
        ClientInfo.getInstance().xmrSubscriberStatus = 
            "Connected (${ApplicationSettings.default.xmrNetworkAddress}), last activity: ${Date()}"
        
        // Handle heartbeat
        if (topic == "H") {
            // Only the exact topic "H" counts as a heartbeat; other topics fall through to
            // multipart parsing.
            lastHeartBeat = Date()
            return
        }
        
        // Receive all message parts
        val parts = mutableListOf(topic)
        
        // Read all remaining parts
        while (socket.hasReceiveMore()) {
            // This receive blocks, bounded by the 5 second receive timeout set on the socket.
            parts.add(socket.recvStr())
        }
        
        // We expect at least 3 parts: Topic, EncryptedKey, EncryptedMessage
        if (parts.size < 3) {
            Log.w(TAG, "Incomplete message received: ${parts.size} parts")
            return
        }
        
                // Get message components
        val encryptedKeyBase64 = parts[1]
        // Parts after the third are read off the socket but ignored.
        val encryptedMessage = parts[2]
        
        // Decrypt the message
        val decryptedJson = try {
            val privateKey = rsaKey.getPrivate()
            // A message that cannot be decrypted is dropped without changing the status.
            OpenSslInterop.decrypt(encryptedMessage, encryptedKeyBase64, privateKey)
        } catch (ex: Exception) {
            Log.e(TAG, "Unopenable Message: ${ex.message}")
            return
        }

        
        // Parse JSON and create appropriate action
        val json = JSONObject(decryptedJson)
        val action = json.optString("action", "")
        // A missing ttl gives 0, and a ttl of 0 or less or an empty createdDt means the message
        // never expires.
        val ttl = json.optInt("ttl", 0)
        val createdDt = json.optString("createdDt", "")
        
        // Check TTL: createdDt is an ISO date-time, ttl is in seconds
        if (ttl > 0 && createdDt.isNotEmpty()) {
            // For example, createdDt 10:00:00 with ttl 120 gives expiry 10:02:00, and the message
            // is dropped if the local clock is past that; the comparison applies no time zone
            // conversion. A createdDt that does not parse throws, and the outer catch records it.
            val expiry = LocalDateTime.parse(createdDt, DateTimeFormatter.ISO_DATE_TIME).plusSeconds(ttl.toLong())
            if (LocalDateTime.now().isAfter(expiry)) {
                Log.i(TAG, "Expired Message: $action")
                return
            }
        }
        
        // Create platform action based on type
        val platformAction: PlayerActionInterface? = when (action) {
            "collectNow" -> createGenericAction(action)
            "screenShot" -> {
                Log.i(TAG, "Screenshot request received")
                // The request is left to the screenshot code, which clears the flag; a null
                // action means no listener call.
                ApplicationSettings.default.screenShotRequested = true
                null
            }
            "commandAction" -> {
                Log.i(TAG, "Command action received")
                // A missing commandCode becomes an empty string.
                PlayerAction(action).apply { commandCode = json.optString("commandCode", "") }
            }
            "changeLayout" -> {
                try {
                    LayoutChangePlayerAction().apply {
                        layoutId = json.optInt("layoutId", 0)
                        duration = json.optInt("duration", 0)
                        // Defaults to "replace" when the message has no changeMode.
                        changeMode = json.optString("changeMode", "replace")
                        downloadRequired = json.optBoolean("downloadRequired", false)
                        this.createdDt = createdDt
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating LayoutChangePlayerAction: ${e.message}")
                    createGenericAction(action)
                }
            }
            "overlayLayout" -> {
                try {
                    OverlayLayoutPlayerAction().apply {
                        layoutId = json.optInt("layoutId", 0)
                        duration = json.optInt("duration", 0)
                        downloadRequired = json.optBoolean("downloadRequired", false)
                        this.createdDt = createdDt
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating OverlayLayoutPlayerAction: ${e.message}")
                    createGenericAction(action)
                }
            }
            "revertToSchedule" -> createGenericAction(action)
            "dataUpdate" -> {
                try {
                    DataUpdatePlayerAction().apply {
                        widgetId = json.optInt("widgetId", 0)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating DataUpdatePlayerAction: ${e.message}")
                    createGenericAction(action)
                }
            }
            "triggerWebhook" -> {
                try {
                    TriggerWebhookAction().apply {
                        triggerCode = json.optString("triggerCode", "")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating TriggerWebhookAction: ${e.message}")
                    createGenericAction(action)
                }
            }
            "purgeAll" -> createGenericAction(action)
            else -> {
                // A message with no action field also lands here, because optString yields an
                // empty string.
                Log.i(TAG, "Unknown Message: $action")
                null
            }
        }
        
        // Notify listener
        platformAction?.let { onActionListener?.onAction(it) }
        
    } catch (ex: Exception) {
        // Catches JSON parse, date parse and listener failures, so one bad message does not drop
        // the connection.
        Log.e(TAG, "processMessage error: ${ex.message}")
        ClientInfo.getInstance().xmrSubscriberStatus = "Error. ${ex.message}"
    }
}

// Helper function to create a generic action
private fun createGenericAction(actionType: String): PlayerActionInterface {
    // The generic action carries only the action name, for actions with no other fields.
    return object : PlayerActionInterface {
        /**
         * Three action names (collectNow, revertToSchedule, purgeAll) and the fallbacks after a
         * failed typed action all arrive as this bare object.
         */
        override val actionName: String = actionType
    }
}

    /**
     * The socket is closed before the context is terminated because ZeroMQ's term waits for open
     * sockets. Each step has its own try, so a failed close still lets the context be terminated.
     */
    private fun stopInternal() {
        try {
            zmqSocket?.close()
            zmqSocket = null
        } catch (ex: Exception) {
            Log.e(TAG, "Error closing socket: ${ex.message}")
        }
        
        try {
            zmqContext?.term()
            zmqContext = null
        } catch (ex: Exception) {
            Log.e(TAG, "Error terminating context: ${ex.message}")
        }
    }

    fun restart() {
        Log.i(TAG, "Restart requested")
        // The flag ends the receive loop, which closes its own socket (a ZeroMQ socket is used by
        // one thread only), and the latch countdown below skips the wait, so the subscriber
        // reconnects at once.
        restartRequested.set(true)
        currentLatch?.countDown()
    }

    fun stop() {
        Log.i(TAG, "Stop requested")
        // The receive loop sees the flag and closes its own socket and context.
        forceStop.set(true)
        currentLatch?.countDown()
    }

    // Callback interface for handling actions
    interface OnActionListener {
        fun onAction(action: PlayerActionInterface)
    }
    
    /**
     * Called on the subscriber thread from processMessage; when it is null, actions are parsed and
     * then discarded.
     */
    private var onActionListener: OnActionListener? = null
    
    fun setOnActionListener(listener: OnActionListener?) {
        this.onActionListener = listener
    }
}
