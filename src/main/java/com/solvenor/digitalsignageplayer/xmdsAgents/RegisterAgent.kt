/*
 * Registers the display with the CMS over XMDS in a repeating loop, applies the returned
 * configuration, then waits for the collection interval or a rate-limit delay. Each pass holds a
 * shared lock while it calls registerDisplay with a 30-second timeout and hands the XML to
 * processRegisterXml. That method compares an MD5 of the serialized root with the saved hash and
 * repopulates settings only when they differ. The pass then sends a status JSON and may move to a
 * new CMS address or to HTTPS, and listeners hear the outcome. wakeUp, restart and stop count down
 * the current latch to cut the wait short, and stop also ends the loop.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import android.content.Context
import android.os.Build
import android.os.StatFs

import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.HardwareKey
import com.solvenor.digitalsignageplayer.logic.Hashes
import com.solvenor.digitalsignageplayer.xmds.RateLimitException
import com.solvenor.digitalsignageplayer.xmds.Xmds

import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringWriter
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject
import org.w3c.dom.Document

/**
 * run() blocks its calling thread until stop() is called or the wait is interrupted, while wakeUp,
 * restart and stop are called from other threads to affect that loop.
 */
class RegisterAgent(private val context: Context) {

    companion object {
        /**
         * Lives in the companion, so it is one lock for every instance; passes of different agents
         * cannot overlap. It is held through the network calls but released before the wait.
         */
        val locker = Any()

        @JvmStatic
        fun processRegisterXml(xml: String, onReady: (() -> Unit)? = null): String {
            // Returns the display message; an answer that cannot be processed throws, after it is logged
            var message = ""

            try {
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                // Parse errors from malformed XML throw here and reach the catch below, which logs
                // and rethrows them.
                val document = builder.parse(ByteArrayInputStream(xml.toByteArray()))
                val root = document.documentElement

                // Set register code
                val registerCode = root.getAttribute("code")
                // Stored before any check, so even a non-READY code is recorded; only the
                // non-READY branch saves it straight away.
                ApplicationSettings.default.registerCode = registerCode
                LogMessage.audit("RegisterAgent", "processRegisterXml", "RegisterCode set to: $registerCode")

                if (registerCode == "READY") {
                    // DOM childNodes also counts text nodes, so a root holding only whitespace
                    // passes this test.
                    if (root.childNodes.length > 0) {
                        // Attempt to read the root attributes
                        try {
                            // Reset date/localDate
                            if (root.hasAttribute("date")) {
                                // Blanking these attributes changes the parsed document before
                                // hashing, so two answers that differ only in date or localDate
                                // produce the same MD5 and do not trigger a config update.
                                root.setAttribute("date", "")
                            }
                            if (root.hasAttribute("localDate")) {
                                root.setAttribute("localDate", "")
                            }

                            // Check schedule
                            if (root.hasAttribute("checkSchedule")) {
                                ApplicationSettings.default.xmdsCheckSchedule = root.getAttribute("checkSchedule")
                            }

                            // Check RF
                            if (root.hasAttribute("checkRf")) {
                                ApplicationSettings.default.xmdsCheckRf = root.getAttribute("checkRf")
                            }
                        } catch (e: Exception) {
                            // Not a problem
                            LogMessage.audit("RegisterAgent", "processRegisterXml", "Can't read root attributes from Register XML")
                        }

                        // Hash
                        val md5 = calculateXmlHash(document)

                        // Check if the hash matches
                        if (md5 == ApplicationSettings.default.hash) {
                            // An equal hash means the configuration is unchanged, so nothing is
                            // repopulated or saved. On a first run with an empty saved hash the
                            // comparison fails and the full update below runs.
                            LogMessage.audit("RegisterAgent", "processRegisterXml", "Hash matches, no config update needed")
                            message += root.getAttribute("message")
                            onReady?.invoke()
                            return message
                        } else {
                            LogMessage.audit("RegisterAgent", "processRegisterXml", "Hash changed, updating config. New hash: $md5")
                            // The new hash is stored only after populateFromXml returns; if it
                            // throws, the old hash stays and the next pass tries the update again.
                            ApplicationSettings.default.populateFromXml(document)
                            ApplicationSettings.default.hash = md5

                            // Save config to persist hash
                            ApplicationSettings.default.save()

                            // Call the onReady callback
                            onReady?.invoke()
                        }
                    } else {
                        // Configuration not set - there are no child nodes specified
                        throw Exception("Configuration not set for this display")
                    }
                } else {
                    // Save the config
                    ApplicationSettings.default.save()

                    // Add/Set the message
                    message += root.getAttribute("message")
                }

                // Retrieve any Display message
                return root.getAttribute("message")

            } catch (ex: Exception) {
                // Rethrowing lets run() count the XMDS error and report failure to its listener.
                LogMessage.error("RegisterAgent", "processRegisterXml", "Error processing register XML: ${ex.message}")
                throw ex
            }
        }

        /**
         * Calculates an MD5 hash of the serialized XML document
         */
        private fun calculateXmlHash(document: Document): String {
            // The fallback hashes the current time, which will in practice differ from the saved
            // hash, so a serialization failure forces the configuration to be repopulated.
            return try {
                // Serialize the root element of the XML
                val transformer = TransformerFactory.newInstance().newTransformer()
                val source = DOMSource(document.documentElement)
                val stringWriter = StringWriter()
                val result = StreamResult(stringWriter)

                transformer.transform(source, result)
                val xmlString = stringWriter.toString()

                // Only the first 200 characters are logged, whatever the document size.
                LogMessage.audit("RegisterAgent", "calculateXmlHash", "XML for hash: ${xmlString.take(200)}...")

                // Calculate MD5 hash of the XML string
                Hashes.md5(xmlString)
            } catch (e: Exception) {
                LogMessage.error("RegisterAgent", "calculateXmlHash", "Failed to calculate hash: ${e.message}")
                // Fallback to timestamp if hash calculation fails
                Hashes.md5(System.currentTimeMillis().toString())
            }
        }
    }

    /**
     * error is false after a complete pass and true after any exception, including a rate limit.
     */
    fun interface OnRegisterCompleteListener {
        fun onRegisterComplete(error: Boolean)
    }

    fun interface OnXmrReconfigureListener {
        fun onXmrReconfigure()
    }

    /**
     * A fresh latch is created at the start of each pass. A wakeUp during a pass therefore counts
     * down that pass's latch, and the wait after it returns at once.
     */
    private var waitLatch = CountDownLatch(1)
    private val hardwareKey: HardwareKey = HardwareKey(context)
    /**
     * Volatile so a stop() on another thread is seen by the loop thread on its next check.
     */
    @Volatile
    private var forceStop = false

    var onRegisterCompleteListener: OnRegisterCompleteListener? = null
    var onXmrReconfigureListener: OnXmrReconfigureListener? = null

    /**
     * The latch starts at a count of one, so the first call releases the wait and further calls
     * change nothing.
     */
    fun wakeUp() {
        waitLatch.countDown()
    }

    fun stop() {
        // The flag is set before the latch is released so the woken loop sees it at its check
        // after the pass.
        forceStop = true
        wakeUp()
    }

    fun run() {
        LogMessage.audit("RegisterAgent", "run", "=== REGISTER AGENT RUN METHOD CALLED ===")
        LogMessage.audit("RegisterAgent", "run", "Current thread: ${Thread.currentThread().name}")

        while (!forceStop) {
            // Zero selects the normal collection interval; a positive value is the rate-limit
            // delay in seconds.
            var retryAfter = 0

            synchronized(locker) {
                try {
                    // Reset the wait latch
                    waitLatch = CountDownLatch(1)
                    retryAfter = 0
                    LogMessage.info("RegisterAgent", "Run", "Thread Woken and Lock Obtained")

                    // Create Xmds interface
                    LogMessage.audit("RegisterAgent", "Run", "Creating Xmds client with URL: ${ApplicationSettings.default.xiboClientXmdsXmds}")

                    val xmds = Xmds().apply {
                        credentials = null
                        url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=registerDisplay"
                        useDefaultCredentials = false
                    }

                    // Remember the address of XMR
                    val xmrAddress = ApplicationSettings.default.xmrNetworkAddress

                    // Call the server to register
                    val xml = callRegister(xmds)

                    // Parse the XML
                    LogMessage.audit("RegisterAgent", "Run", "\uD83D\uDD27 Processing register XML...")
                    // The returned message is not used here; the effect of this call is the
                    // settings it updates and saves. xmrAddress was read before it so a changed
                    // address can be detected afterwards.
                    processRegisterXml(xml)

                    // Should we send a screenshot?
                    if (ApplicationSettings.default.screenShotRequested) {
                        ClientInfo.instance.notifyStatusToXmds()
                    }

                    // Update our last connection time
                    ApplicationSettings.default.xmdsLastConnection = Date()

                    // Check if we need to reconfigure XMR
                    if (xmrAddress != ApplicationSettings.default.xmrNetworkAddress) {
                        // Reconfigure XMR
                        onXmrReconfigureListener?.onXmrReconfigure()
                    }

                    // Notify the status
                    notifyStatus()

                    // If we have been asked on by the CMS to move to a new one we should do this now
                    if (ApplicationSettings.default.newCmsAddress.isNotEmpty()
                        && ApplicationSettings.default.newCmsKey.isNotEmpty()
                        && ApplicationSettings.default.newCmsAddress != ApplicationSettings.default.serverUri
                    ) {
                        // Remember the old CMS Address and Key incase this fails
                        val oldUri = ApplicationSettings.default.serverUri
                        // Kept so the in-memory address and key can be restored if the move fails.
                        val oldKey = ApplicationSettings.default.serverKey

                        // Populate the CMS address/uri and key into the ApplicationSettings for testing
                        ApplicationSettings.default.serverUri = ApplicationSettings.default.newCmsAddress
                        // These values are only changed in memory and are saved only after the
                        // register call to the new address succeeds. On failure the new address
                        // and key stay set, so the move is attempted again next pass.
                        ApplicationSettings.default.serverKey = ApplicationSettings.default.newCmsKey

                        LogMessage.info("RegisterAgent", "Run", "We have been asked to move to a new CMS. ${ApplicationSettings.default.newCmsAddress}")

                        try {
                            // Try a register with the new address
                            xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=registerDisplay"

                            // If this call fails, the catch rolls back; if processing the new
                            // answer throws, the rollback also runs, but the cleared new-CMS
                            // fields have already been saved.
                            val newXml = callRegister(xmds)

                            // Reset the new CMS address
                            ApplicationSettings.default.newCmsAddress = ""
                            ApplicationSettings.default.newCmsKey = ""
                            ApplicationSettings.default.save()

                            // Process the new XML
                            processRegisterXml(newXml)
                        } catch (e: Exception) {
                            LogMessage.error("RegisterAgent", "Run", "Error swapping to new CMS. E = ${e.message}")

                            // Rollback the CMS address changes made
                            ApplicationSettings.default.serverUri = oldUri
                            ApplicationSettings.default.serverKey = oldKey
                        }
                    }

                    // If we are required to use HTTPS, register again over HTTPS
                    if (ApplicationSettings.default.forceHttps) {
                        // Lowercased so the scheme check ignores case; the URL may already point
                        // at the new CMS if the move above succeeded.
                        val displayUrl = xmds.url.lowercase()

                        if (displayUrl.startsWith("http://")) {
                            LogMessage.info("RegisterAgent", "Run", "We have been asked to move to HTTPS from our current HTTP.")

                            try {
                                // Change the URL of the Xmds object and call the register method
                                xmds.url = (ApplicationSettings.default.xiboClientXmdsXmds + "&method=registerDisplay")
                                    .replace("http://", "https://")

                                // Only success matters: the answer is discarded, and serverUri is
                                // switched to https and saved only if this call does not throw.
                                callRegister(xmds)

                                // Update our config
                                ApplicationSettings.default.serverUri = ApplicationSettings.default.serverUri
                                    .replace("http://", "https://")
                                ApplicationSettings.default.save()
                            } catch (e: Exception) {
                                LogMessage.error("RegisterAgent", "Run", "Error swapping to HTTPS. E = ${e.message}")
                            }
                        }
                    }

                    // Notify everyone, successful register
                    LogMessage.audit("RegisterAgent", "Run", "\u2705 Register completed successfully")
                    // Called only when every step above ran without an exception escaping to the
                    // handlers below.
                    onRegisterCompleteListener?.onRegisterComplete(false)

                } catch (ex: RateLimitException) {
                    // This value decides the wait; a value of zero or less falls back to the
                    // collection interval.
                    retryAfter = ex.retryAfterSeconds
                    LogMessage.info("RegisterAgent", "Run", "429 received, waiting for $retryAfter seconds.")
                    onRegisterCompleteListener?.onRegisterComplete(true)

                } catch (ex: Exception) {
                    // Every failure other than a rate limit raises the XMDS error count.
                    ApplicationSettings.default.incrementXmdsErrorCount()
                    LogMessage.info("RegisterAgent", "Run", "\u274C Register failed: ${ex.message}")
                    onRegisterCompleteListener?.onRegisterComplete(true)
                }
            }

            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) break
            // A positive retryAfter replaces the normal interval, so a 429 with 60 seconds waits
            // 60 seconds before the next pass.
            if (retryAfter > 0) {
                // Wait the appropriate amount before attempting again
                try {
                    // The boolean result is ignored, so a timeout and a wakeUp both lead to the
                    // next pass.
                    waitLatch.await(retryAfter.toLong(), TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    LogMessage.info("RegisterAgent", "Run", "Wait interrupted during retry delay")
                    // An interrupt ends the loop rather than starting another pass.
                    break
                }
            } else {
                // Wait based on how long we should wait between collections
                try {
                    // An interval of 300 with a factor of 2 waits 600 seconds; a product of zero
                    // makes await return at once, so passes run back to back.
                    val waitTime = (ApplicationSettings.default.collectInterval *
                            ApplicationSettings.default.xmdsCollectionIntervalFactor()).toLong()

                    LogMessage.audit("RegisterAgent", "Run", "\u23F0 Waiting ${waitTime}s until next registration check")
                    waitLatch.await(waitTime, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    LogMessage.info("RegisterAgent", "Run", "Wait interrupted during collection interval")
                    break
                }
            }
        }

        // Reached after stop() or an interrupted wait; the loop is not restarted by later calls.
        LogMessage.audit("RegisterAgent", "run", "=== REGISTER AGENT RUN METHOD ENDED ===")
    }

    /**
     * Call XMDS register, failing if no answer arrives within 30 seconds
     */
    private fun callRegister(xmds: Xmds): String {
        // runBlocking blocks the calling thread until the call finishes or 30000 ms pass.
        // withTimeoutOrNull then yields null, which is turned into an exception.
        return try {
            runBlocking {
                withTimeoutOrNull(30000L) {
                    xmds.registerDisplay(
                        ApplicationSettings.default.serverKey,
                        hardwareKey.key,
                        ApplicationSettings.default.displayName,
                        "android",  // client type
                        ApplicationSettings.default.clientVersion,
                        ApplicationSettings.default.clientCodeVersion,
                        HardwareKey.getOperatingSystemAsJson(),
                        hardwareKey.mac,
                        hardwareKey.channelId,
                        hardwareKey.getXmrPublicKey() ?: "",
                        ""
                    )
                } ?: throw Exception("Register call timed out after 30 seconds")
            }
        } catch (e: Exception) {
            // The same exception object is rethrown, so a RateLimitException still reaches run()'s
            // rate-limit handler.
            LogMessage.error("RegisterAgent", "callRegister", "Failed to register: ${e.message}")
            throw e
        }
    }

    /**
     * Every failure is logged and swallowed, so a failed or slow status report never fails the
     * register pass.
     */
    private fun notifyStatus() {
        // Send current status information to the CMS
        try {
            val status = JSONObject().apply {
                put("deviceName", Build.MODEL)
                put("width", ClientInfo.instance.playerWidth)
                put("height", ClientInfo.instance.playerHeight)

                // Send current geolocation if available
                val geo = ClientInfo.instance.currentGeoLocation
                // org.json rejects NaN values in put, so coordinates are added only when both are
                // real numbers.
                if (geo != null && !geo.latitude.isNaN() && !geo.longitude.isNaN()) {
                    put("latitude", geo.latitude)
                    put("longitude", geo.longitude)
                }

                // Include storage information
                try {
                    val path = File(ApplicationSettings.default.libraryPath)
                    val stat = StatFs(path.path)
                    val blockSize = stat.blockSizeLong
                    val availableBlocks = stat.availableBlocksLong
                    val totalBlocks = stat.blockCountLong

                    // Bytes are blocks times block size, e.g. 1000 available blocks of 4096 bytes
                    // give 4,096,000.
                    put("availableSpace", availableBlocks * blockSize)
                    put("totalSpace", totalBlocks * blockSize)
                } catch (e: Exception) {
                    LogMessage.info("RegisterAgent", "NotifyStatus", "Unable to get storage info: ${e.message}")
                }

                // Include the device timezone when no display timezone is set
                if (ApplicationSettings.default.displayTimeZone.isEmpty()) {
                    // The device zone is reported only when no display timezone is set.
                    val timeZone = TimeZone.getDefault()
                    put("timeZone", timeZone.id)
                }

                // Include LAN IP address
                val lanIp = HardwareKey.getLocalIPAddress()
                // The address is omitted when it is null or empty.
                if (!lanIp.isNullOrEmpty()) {
                    put("lanIpAddress", lanIp)
                }
            }

            runBlocking {
                val result = withTimeoutOrNull(15000L) {
                    // A separate client is built for each status call, with the notifyStatus
                    // method in its URL.
                    val xmds = Xmds().apply {
                        credentials = null
                        url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=notifyStatus"
                        useDefaultCredentials = false
                    }

                    xmds.notifyStatus(
                        ApplicationSettings.default.serverKey,
                        hardwareKey.key,
                        status.toString()
                    )
                }

                // A null result is taken as a timeout and only logged.
                if (result == null) {
                    LogMessage.error("RegisterAgent", "notifyStatus", "NotifyStatus call timed out after 15 seconds")
                }
            }
        } catch (e: Exception) {
            LogMessage.error("RegisterAgent", "notifyStatus", "Failed to notify status: ${e.message}")
        }
    }

    /**
     * Only releases the current wait; it does not clear forceStop, so after stop() the loop does
     * not resume.
     */
    fun restart() {
        LogMessage.info("RegisterAgent", "restart", "Restarting RegisterAgent")
        wakeUp()
    }
}
