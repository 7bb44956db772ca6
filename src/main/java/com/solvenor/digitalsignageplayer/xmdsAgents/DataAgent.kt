/*
 * Keeps the data files of registered widgets up to date in a blocking loop that run() drives. Each
 * pass scans the lock-guarded widget map and launches an IO coroutine for each widget that is
 * stale or flagged. That coroutine fetches the widget's data, writes it to the widget's file and
 * passes any listed files to the listener on the main thread. The pass reports the widget list to
 * ClientInfo, joins the fetches, then sleeps on a latch for 60 seconds or a rate-limit delay.
 * wakeUp() and stop() end that sleep early, while addWidget, forceUpdateWidget and clear share the
 * map with the loop.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.xmds.RateLimitException
import com.solvenor.digitalsignageplayer.xmds.SoapFaultException
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DataAgent {

    /**
     * Volatile so that the loop thread sees a stop() made on another thread.
     */
    @Volatile
    private var forceStop: Boolean = false
    var onNewHttpRequiredFileListener: OnNewHttpRequiredFileListener? = null
    private val locker = Object()
    private val widgets: MutableMap<Int, WidgetData> = mutableMapOf()
    /**
     * Replaced by a new one-count latch at the start of each pass, so counting it down during a
     * pass makes that pass's wait return at once.
     */
    private var waitLatch = CountDownLatch(1)
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    interface OnNewHttpRequiredFileListener {
        fun onNewHttpRequiredFile(mediaId: Int, fileSize: Double, md5: String, saveAs: String, path: String)
    }

    /**
     * Ends the current wait early so the next pass starts without the full delay.
     */
    fun wakeUp() {
        waitLatch.countDown()
    }

    /**
     * The loop checks forceStop at the top and before its wait, so a pass already underway
     * completes first.
     */
    fun stop() {
        forceStop = true
        waitLatch.countDown()
    }

    /**
     * Fetches already launched keep their own widget references and still write their files.
     */
    fun clear() {
        synchronized(locker) {
            widgets.clear()
        }
    }

    fun addWidget(widgetId: Int, updateInterval: Int) {
        synchronized(locker) {
            // A duplicate id is ignored, so the first update interval given for a widget is kept.
            if (!widgets.containsKey(widgetId)) {
                val widgetData = WidgetData().apply {
                    this.widgetId = widgetId
                    this.updateInterval = updateInterval
                }
                widgets[widgetId] = widgetData
            }
        }
    }

    fun forceUpdateWidget(widgetId: Int) {
        synchronized(locker) {
            // An unknown id does nothing; the flag is cleared only after a fetch succeeds and its
            // file is written.
            widgets[widgetId]?.forceUpdate = true
        }
    }

    @Throws(InterruptedException::class)
    fun run() {
        LogMessage.info("DataAgent", "Run", "Thread Started")
        // Written by fetch coroutines on IO threads and read only after joinAll; if several
        // fetches hit a rate limit, the last one to write wins.
        var retryAfterSeconds = 0

        while (!forceStop) {
            waitLatch = CountDownLatch(1)
            retryAfterSeconds = 0
            val fetches = mutableListOf<Job>()
            synchronized(locker) {
                var dataFilesList = ""
                try {
                    for (widget in widgets.values) {
                        if (widget.forceUpdate || !widget.isUpToDate()) {
                            try {
                                // launch returns at once. The fetch runs on IO after this lock is
                                // released, and the pass waits for it before its own wait.
                                fetches += coroutineScope.launch {
                                    try {
                                        // Each fetch builds its own client, so concurrent fetches
                                        // share no client state.
                                        val xmds = Xmds()
                                        xmds.credentials = null
                                        xmds.useDefaultCredentials = true
                                        xmds.url = ApplicationSettings.getDefault().xiboClientXmdsXmds + "&method=getData"
                                        val result = xmds.getData(ApplicationSettings.getDefault().serverKey, ApplicationSettings.getDefault().hardwareKey, widget.widgetId)
                                        // If the write throws, the generic catch below counts an
                                        // XMDS error, and the widget stays stale for a retry on
                                        // the next pass.
                                        File(widget.getPath()).writeText(result)
                                        // The lock is taken again only briefly, because the loop
                                        // reads these fields under it.
                                        synchronized(locker) {
                                            widget.updatedDt = Date()
                                            widget.forceUpdate = false
                                        }
                                        try {
                                            // A parse failure is only logged; the file is already
                                            // written and the widget marked updated, so it is not
                                            // fetched again until it goes stale.
                                            val jsonObject = JSONObject(result)
                                            if (jsonObject.has("files")) {
                                                val array = jsonObject.getJSONArray("files")
                                                for (i in 0 until array.length()) {
                                                    val item = array.getJSONObject(i)
                                                    // A missing key throws out of the whole loop. With
                                                    // three items where the second lacks md5, only the
                                                    // first is reported.
                                                    withContext(Dispatchers.Main) {
                                                        onNewHttpRequiredFileListener?.let { listener ->
                                                            listener.onNewHttpRequiredFile(
                                                                item.getInt("id"),
                                                                item.getDouble("size"),
                                                                item.getString("md5"),
                                                                item.getString("saveAs"),
                                                                item.getString("path")
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            LogMessage.error("DataAgent", "Run", "Unable to parse JSON result. e = ${e.message}")
                                        }
                                    } catch (e: SoapFaultException) {
                                        LogMessage.error("DataAgent", "Run", "Unable to get data for widgetId = ${widget.widgetId}, e = ${e.message}")
                                    } catch (e: RateLimitException) {
                                        // Only the delay is kept; forceUpdate stays set, so the
                                        // widget is fetched again on the next pass.
                                        retryAfterSeconds = e.retryAfterSeconds
                                        LogMessage.info("DataAgent", "Run", "429 received, waiting for $retryAfterSeconds seconds.")
                                    } catch (e: Exception) {
                                        // Covers network and file errors, which increase the
                                        // shared error count.
                                        ApplicationSettings.getDefault().incrementXmdsErrorCount()
                                        LogMessage.info("DataAgent", "Run", "Exception: ${e.message}")
                                    }
                                }
                            } catch (ex: Exception) {
                                // Catches only failures of launch itself, since errors inside the
                                // coroutine are handled there.
                                LogMessage.info("DataAgent", "Run", "Exception: ${ex.message}")
                            }
                        }
                        // Added for every widget, including those still being fetched, so those
                        // show the timestamp from before this pass.
                        dataFilesList += "${widget.widgetId}, ${widget.updatedDt}\n"
                    }
                } catch (ex: Exception) {
                    LogMessage.error("DataAgent", "Run", "Exception: ${ex.message}")
                }
                // Reported under the lock, before the fetches finish.
                ClientInfo.getInstance().updateDataFiles(dataFilesList)
            }
            // Outside the lock, as a fetch's listener runs on the main thread, which may be waiting
            // for the lock; a rate limit the fetches met sets the wait below.
            runBlocking { fetches.joinAll() }
            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) break
            // A rate limit replaces the usual 60-second wait; for example, a 429 with 30 seconds
            // gives a 30-second wait before the next pass.
            if (retryAfterSeconds > 0) {
                waitLatch.await(retryAfterSeconds.toLong(), TimeUnit.SECONDS)
            } else {
                waitLatch.await(60, TimeUnit.SECONDS)
            }
        }
        LogMessage.info("DataAgent", "Run", "Thread Stopped")
    }
}
