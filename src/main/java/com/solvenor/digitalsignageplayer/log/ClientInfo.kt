/*
 * Holds the player's shared runtime status in a single lazily created instance that other code
 * writes to and reads from. Plain fields carry display size, status texts, the current layout and
 * location. Four concurrent maps track per-group sequence and play counts for widgets and
 * campaigns, and each sequence set resets that group's play count. Status leaves in three ways: a
 * pretty-printed status.json in the library folder, a JSONObject snapshot, and that snapshot sent
 * to XMDS on a background IO coroutine. Log lines reach a ten-entry buffer through addToLogGrid.
 */
package com.solvenor.digitalsignageplayer.log

import android.location.Location
import android.os.StatFs
import android.util.Log
import com.google.gson.GsonBuilder
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.File
import java.io.FileWriter
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ClientInfo private constructor() {
    
    companion object {
        /**
         * The JvmName rename keeps the property's generated getter from clashing with getInstance
         * below, so Java callers see getInstance() and Kotlin callers can use either. The lazy
         * delegate builds the single instance on first access and is synchronized by default.
         */
        @get:JvmName("lazyInstance")
        val instance: ClientInfo by lazy { ClientInfo() }
        fun getInstance(): ClientInfo = instance
    }
    
    // Player dimensions
    var playerWidth = 0
    var playerHeight = 0
    
    // Status tracking
    var scheduleStatus = ""
    var requiredFilesStatus = ""
    var requiredFilesList = ""
    var dataFilesList = ""
    var scheduleManagerStatus = ""
    var xmrSubscriberStatus = ""
    var unsafeList = ""
    
    // Layout tracking
    var currentLayoutId = 0
    
    var controlCount = 0
    
    // Geo location
    var currentGeoLocation: Location? = null
    
    // Currently playing
    var currentlyPlaying = ""
    
    // State tracking for widgets and campaigns
    private val widgetGroupState = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Play counts are kept apart from sequences, so incrementing a count never touches the stored
     * sequence position.
     */
    private val widgetGroupStatePlaycount = ConcurrentHashMap<String, AtomicInteger>()
    private val campaignGroupState = ConcurrentHashMap<String, AtomicInteger>()
    private val campaignGroupStatePlaycount = ConcurrentHashMap<String, AtomicInteger>()
    
    // Log messages buffer
    val logMessages = ConcurrentCircularBuffer(10)
    
    /**
     * Background scope on the IO dispatcher for status uploads; it is never cancelled here, so
     * launched jobs outlive their caller.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    
    fun addToLogGrid(message: String, logType: LogType) {
        // The newest message goes to the front of the buffer; once ten are held, the oldest is
        // dropped.
        logMessages.put(LogMessage(message)) 
    }
    
    fun updateRequiredFiles(data: String) {
        requiredFilesList = data
    }
    
    fun updateDataFiles(data: String) {
        dataFilesList = data
    }
    
    fun updateUnsafeList(data: String) {
        unsafeList = data
    }
    
    fun updateStatusMarkerFile() {
        try {
            val clientStatusFile = File(ApplicationSettings.default.libraryPath, "status.json")
            // FileWriter without append truncates the file, so each call replaces status.json
            // rather than adding to it; use closes the writer even if writing throws.
            FileWriter(clientStatusFile).use { writer ->
                val clientStatus = mapOf(
                    "lastActivity" to LocalDateTime.now().toString(),
                    "state" to "Running",
                    "xmdsLastActivity" to ApplicationSettings.default.xmdsLastConnection.toString(),
                    "xmdsCollectInterval" to ApplicationSettings.default.collectInterval.toString()
                )

                val gson = GsonBuilder().setPrettyPrinting().create()
                writer.write(gson.toJson(clientStatus))
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so a failed write never propagates to the caller.
            Log.e("ClientInfo", "Failed to write status file: ${e.message}")
        }
    }
    
    // Widget group state management
    fun getWidgetGroupPlaycount(groupKey: String): Int {
        // Missing keys read as 0 for both play count and sequence.
        return widgetGroupStatePlaycount[groupKey]?.get() ?: 0
    }
    
    fun getWidgetGroupSequence(groupKey: String): Int {
        return widgetGroupState[groupKey]?.get() ?: 0
    }
    
    fun setWidgetGroupSequence(groupKey: String, sequence: Int) {
        // Setting a sequence restarts that group's play count at 1, counting the current play. For
        // example, set(k, 3) followed by two increments gives sequence 3 and play count 3.
        widgetGroupState[groupKey] = AtomicInteger(sequence)
        widgetGroupStatePlaycount[groupKey] = AtomicInteger(1)
    }
    
    fun incrementWidgetGroupPlaycount(groupKey: String) {
        // computeIfAbsent makes the increment atomic per key; a group that was never set starts at
        // 0 and so reads 1 after its first increment.
        widgetGroupStatePlaycount.computeIfAbsent(groupKey) { AtomicInteger(0) }.incrementAndGet()
    }
    
    // Campaign group state management
    fun getCampaignGroupPlaycount(groupKey: String): Int {
        return campaignGroupStatePlaycount[groupKey]?.get() ?: 0
    }
    
    fun getCampaignGroupSequence(groupKey: String): Int {
        return campaignGroupState[groupKey]?.get() ?: 0
    }
    
    fun setCampaignGroupSequence(groupKey: String, sequence: Int) {
        campaignGroupState[groupKey] = AtomicInteger(sequence)
        // Same reset rule as widget groups: the new sequence starts with a play count of 1.
        campaignGroupStatePlaycount[groupKey] = AtomicInteger(1)
    }
    
    fun incrementCampaignGroupPlaycount(groupKey: String) {
        campaignGroupStatePlaycount.computeIfAbsent(groupKey) { AtomicInteger(0) }.incrementAndGet()
    }
    
    // Drive information
    fun getDriveFreeSpace(): Long {
        return try {
            val libraryPath = ApplicationSettings.default.libraryPath
            val driveInfo = File(libraryPath)
            // Creates the library folder first so StatFs has an existing path to query.
            if (!driveInfo.exists()) {
                driveInfo.mkdirs()
            }
            val stat = StatFs(libraryPath)
            // Free bytes are the blocks available to the app times the block size; for example,
            // 1,000 blocks of 4,096 bytes gives 4,096,000. A return of -1 signals any failure.
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            Log.e("ClientInfo", "Unable to get drive free space: ${e.message}")
            -1
        }
    }
    
    fun getDriveTotalSpace(): Long {
        return try {
            val libraryPath = ApplicationSettings.default.libraryPath
            val driveInfo = File(libraryPath)
            if (!driveInfo.exists()) {
                driveInfo.mkdirs()
            }
            val stat = StatFs(libraryPath)
            // Total capacity of the file system holding the library, counted over all blocks
            // rather than only the free ones.
            stat.blockCountLong * stat.blockSizeLong
        } catch (e: Exception) {
            Log.e("ClientInfo", "Unable to get drive total space: ${e.message}")
            -1
        }
    }
    
    fun getPlayerStateAsJson(): JSONObject {
        return JSONObject().apply {
            put("lastActivity", LocalDateTime.now().toString())
            put("applicationState", "Running")
            put("xmdsLastActivity", ApplicationSettings.default.xmdsLastConnection.toString())
            // The scheduleStatus key is filled from scheduleManagerStatus, not from the
            // scheduleStatus field.
            put("scheduleStatus", scheduleManagerStatus)
            put("requiredFilesStatus", requiredFilesStatus)
            put("xmrStatus", xmrSubscriberStatus)
            put("currentLayoutId", currentLayoutId)
            put("currentlyPlaying", currentlyPlaying)
            
            // Coordinates are added only after a location has been set; otherwise both keys are
            // absent.
            currentGeoLocation?.let {
                put("latitude", it.latitude)
                put("longitude", it.longitude)
            }
        }
    }
    
    fun notifyStatusToXmds() {
        try {
            val statusJson = getPlayerStateAsJson()
            // The whole snapshot is nested as a JSON string under statusDialog, so the payload is
            // encoded twice.
            val finalJson = JSONObject().apply {
                put("statusDialog", statusJson.toString())
            }
            
            // The snapshot is taken on the calling thread, but the network call runs on the IO
            // scope. This method therefore returns before XMDS answers, and any errors from the
            // call only reach the log.
            coroutineScope.launch {
                try {
                    val xmds = Xmds().apply {
                        credentials = null
                        // A new Xmds client is made for each call, pointed at the configured XMDS
                        // address with method=notifyStatus appended.
                        url = "${ApplicationSettings.default.xiboClientXmdsXmds}&method=notifyStatus"
                        useDefaultCredentials = false
                    }
                    xmds.notifyStatus(
                        ApplicationSettings.default.serverKey,
                        ApplicationSettings.default.hardwareKey,
                        finalJson.toString()
                    )
                } catch (e: Exception) {
                    Log.e("ClientInfo", "Failed to notify status to XMDS: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("ClientInfo", "Error creating status notification: ${e.message}")
        }
    }
    
    // Update geo location
    fun updateGeoLocation(latitude: Double, longitude: Double) {
        try {
            // "manual" is the provider name recorded on the Location; only latitude and longitude
            // are set.
            val location = Location("manual").apply {
                this.latitude = latitude
                this.longitude = longitude
            }
            currentGeoLocation = location
        } catch (e: Exception) {
            Log.e("ClientInfo", "Failed to update geo location: ${e.message}")
        }
    }
}
