package com.solvenor.digitalsignageplayer.control

import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EmbeddedServer {
    private val isRunning = AtomicBoolean()
    private var server: ApplicationEngine? = null
    private val TAG = "EmbeddedServer"

    fun interface OnServerClosedListener {
        fun onServerClosed()
    }

    var onServerClosedListener: OnServerClosedListener? = null

    /**
     * Runs on Dispatchers.IO because engine startup blocks; the port defaults to the
     * embeddedServerPort setting, or 9696 when that is unset.
     */
    suspend fun run(port: Int = ApplicationSettings.default.embeddedServerPort.takeIf { it != 0 } ?: 9696): Unit = withContext(Dispatchers.IO) {
        // Returns without building a second engine when isRunning is already set.
        if (isRunning.get()) return@withContext

        // Disable Ktor logging to force Android logging
        try {
            // These are safe system properties that don't require slf4j dependencies
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off")
            System.setProperty("io.ktor.development", "false")
            System.setProperty("slf4j.provider", "org.slf4j.nop.NOPServiceProvider")

            // Try to disable specific logger implementations if they exist
            System.setProperty("logback.configurationFile", "")
            System.setProperty("logback.ContextSelector", "NOOP")
        } catch (e: Exception) {
            // Ignore if system properties can't be set
            android.util.Log.d(TAG, "Logging configuration failed, using Android logging only: ${e.message}")
        }

        // Create the embedded server
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") { // Only bind to localhost for security
            // JSON negotiation lets route handlers decode @Serializable bodies such as
            // DurationRequest.
            install(ContentNegotiation) {
                json()
            }

            routing {
                durationRoutes(this@EmbeddedServer)
                triggerRoutes(this@EmbeddedServer)
                faultRoutes()
                staticWithRestrictions()
            }
        }

        try {
            android.util.Log.i(TAG, "Starting embedded server on port $port")
            // With wait set to true, start() blocks this IO thread until the engine stops, so
            // run() only returns after shutdown; isRunning is set before it blocks.
            isRunning.set(true)
            server?.start(true) // Block the calling coroutine
        } catch (e: Exception) {
            isRunning.set(false)
            android.util.Log.e(TAG, "Exception starting server: ${e.message}")
            // A failed start notifies the same listener as stop(), so callers get one "closed"
            // signal for either outcome.
            onServerClosedListener?.onServerClosed()
        }
    }

    fun stop() {
        // Gives in-flight requests a 1000 ms grace period and forces shutdown after 3000 ms.
        server?.stop(1000, 3000)
        isRunning.set(false)
        onServerClosedListener?.onServerClosed()
    }

    var onDurationReceivedListener: OnDurationReceivedListener? = null
    var onTriggerReceivedListener: OnTriggerReceivedListener? = null

    fun interface OnDurationReceivedListener {
        fun onDurationReceived(operation: String, sourceId: Int, duration: Int)
    }

    /**
     * Handle trigger event from control interface
     */
    fun interface OnTriggerReceivedListener {
        fun onTriggerReceived(triggerCode: String, sourceId: Int)
    }

    /**
     * Handle duration change event from control interface
     */
    fun duration(operation: String, sourceId: Int, duration: Int) {
        // Does nothing when no listener is set.
        onDurationReceivedListener?.onDurationReceived(operation, sourceId, duration)
    }

    fun trigger(triggerCode: String, sourceId: Int) {
        onTriggerReceivedListener?.onTriggerReceived(triggerCode, sourceId)
    }
}
