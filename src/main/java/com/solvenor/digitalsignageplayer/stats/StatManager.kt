/*
 * Tracks proof-of-play timings for layouts and widgets and stores the finished records in a local
 * SQLite database for a sender to batch up. A start call puts an open Stat into an in-memory map
 * under a key built from the ids, guarded by the shared lock. The matching stop call removes it,
 * stamps its end time, adds any location data and writes it to the database on an IO coroutine. A
 * sender then tags a batch with a marker, reads it as XML, and either deletes it or unmarks it.
 * initDatabase must run before any database call, and impression URLs that fail are queued in a
 * second table and retried in groups of ten.
 */
package com.solvenor.digitalsignageplayer.stats

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.os.Build
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.xmdsAgents.StatAgent
import java.io.IOException
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reached as a singleton through the companion, so the layout, widget and agent calls of the whole
 * player share one open-record map and one database file.
 */
class StatManager {
    companion object {
        private const val DATABASE_NAME = "pop.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with
         * their old number, so each version below it needs a step there.
         */
        private const val DATABASE_VERSION = 3
        private const val TAG = "StatManager"
        /**
         * Renames the JVM getter of instance so it does not clash with the explicit getInstance()
         * below, which would otherwise have the same JVM signature.
         */
        @get:JvmName("lazyInstance")
        val instance: StatManager by lazy { StatManager() }
        fun getInstance(): StatManager = instance
        /**
         * Guards proofOfPlay; it lives in the companion, so it is a single lock for the process.
         */
        val locker = Any()
    }
    
    /**
     * Open records keyed by statKey, alive from a start call until the matching stop or clear;
     * HashMap is not thread safe, which is why every access holds locker.
     */
    private val proofOfPlay = HashMap<String, Stat>()
    /**
     * The 10-second connect and read timeouts bound how long an impression call can block an IO
     * thread before the IOException path queues its URL for a retry.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    var lastSendDate: Date = Date()
    
    /**
     * Touching it before initDatabase throws UninitializedPropertyAccessException, which most of
     * the database methods below catch and log.
     */
    private lateinit var dbHelper: StatDatabaseHelper
    /**
     * Stays null until start, so stop and the wake-up in recordStat do nothing before then.
     */
    private var statAgent: StatAgent? = null
    
    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
     * readableDatabase or writableDatabase call, not here.
     */
    fun initDatabase(context: Context) {
        dbHelper = StatDatabaseHelper(context)
    }
    
    /**
     * Each call makes a new agent on a new thread; the field keeps only the newest one, so stop
     * reaches only that agent.
     */
    fun start() {
        // Start the statistics collection worker
        val statAgent = StatAgent()
        this.statAgent = statAgent
        val thread = Thread { statAgent.run() }
        thread.name = "StatAgentThread"
        thread.start()
    }
    
    fun stop() {
        statAgent?.stop()
    }
    
    /**
     * Opens a layout record; a second start with the same key replaces the open record, so the
     * earlier start time is lost.
     */
    fun layoutStart(uniqueId: UUID, scheduleId: Int, layoutId: Int) {
        synchronized(locker) {
            // For example unique id u, schedule 12 and layout 34 give "u-12-34"; the stop call
            // must rebuild exactly this string to find the record.
            val statKey = "${uniqueId}-${scheduleId}-${layoutId}"
            val stat = Stat().apply {
                this.type = StatType.LAYOUT
                this.from = Date()
                this.scheduleId = scheduleId
                this.layoutId = layoutId
            }
            
            // Record geoLocation, if required
            if (ApplicationSettings.default.isRecordGeoLocationOnProofOfPlay) {
                annotateWithLocation(stat)
            }
            
            proofOfPlay[statKey] = stat
        }
    }
    
    /**
     * Closes the layout record and returns its length in seconds, or 0.0 when no open record has
     * this key; the record leaves the map whether or not it is written.
     */
    fun layoutStop(uniqueId: UUID, scheduleId: Int, layoutId: Int, statEnabled: Boolean): Double {
        synchronized(locker) {
            val statKey = "${uniqueId}-${scheduleId}-${layoutId}"
            val stat = proofOfPlay[statKey]
            
            if (stat != null) {
                proofOfPlay.remove(statKey)
                stat.to = Date()
                
                // Milliseconds become fractional seconds: a start at 10:00:00.250 and stop at
                // 10:00:05.750 give 5500 / 1000.0 = 5.5.
                val statDuration = (stat.to.time - stat.from.time) / 1000.0
                
                // Record geoLocation, if required
                if (ApplicationSettings.default.isRecordGeoLocationOnProofOfPlay) {
                    annotateWithLocationUpdate(stat, statDuration)
                }
                
                // Both the global setting and the caller's flag must be true; otherwise the closed
                // record is dropped once its duration is returned.
                if (ApplicationSettings.default.statsEnabled && statEnabled) {
                    recordStat(stat)
                }
                
                return statDuration
            } else {
                // A stop with no open record writes nothing and returns zero, as also happens
                // after widgetClearFailed.
                LogMessage.info(TAG, "LayoutStop", "Closing stat record without an associated opening record.")
                return 0.0
            }
        }
    }
    
    /**
     * Same as layoutStart but typed MEDIA and keyed with the widget id as a fourth part, so a
     * widget record lives beside its layout's record.
     */
    fun widgetStart(uniqueId: UUID, scheduleId: Int, layoutId: Int, widgetId: String) {
        LogMessage.audit(TAG, "WidgetStart", "scheduleId: $scheduleId, layoutId: $layoutId, widgetId: $widgetId")
        
        synchronized(locker) {
            val statKey = "${uniqueId}-${scheduleId}-${layoutId}-${widgetId}"
            val stat = Stat().apply {
                this.type = StatType.MEDIA
                this.from = Date()
                this.scheduleId = scheduleId
                this.layoutId = layoutId
                this.widgetId = widgetId
            }
            
            // Record geoLocation, if required
            if (ApplicationSettings.default.isRecordGeoLocationOnProofOfPlay) {
                annotateWithLocation(stat)
            }
            
            proofOfPlay[statKey] = stat
        }
    }
    
    /**
     * Drops an open widget record without writing a row, so a later widgetStop for the key logs
     * the unmatched stop and returns 0.0.
     */
    fun widgetClearFailed(uniqueId: UUID, scheduleId: Int, layoutId: Int, widgetId: String) {
        synchronized(locker) {
            val statKey = "${uniqueId}-${scheduleId}-${layoutId}-${widgetId}"
            LogMessage.info(TAG, "WidgetClearFailed", "Removing failed widget: $statKey")
            proofOfPlay.remove(statKey)
        }
    }
    
    /**
     * Closes the widget record like layoutStop, then fills macros in each event URL and fires it
     * after the record is written.
     */
    fun widgetStop(uniqueId: UUID, scheduleId: Int, layoutId: Int, widgetId: String, statEnabled: Boolean, urls: List<String>?): Double {
        LogMessage.audit(TAG, "WidgetStop", "scheduleId: $scheduleId, layoutId: $layoutId, widgetId: $widgetId")
        
        synchronized(locker) {
            val statKey = "${uniqueId}-${scheduleId}-${layoutId}-${widgetId}"
            val stat = proofOfPlay[statKey]
            
            if (stat != null) {
                proofOfPlay.remove(statKey)
                stat.to = Date()
                
                val statDuration = (stat.to.time - stat.from.time) / 1000.0
                
                // Record geoLocation, if required
                if (ApplicationSettings.default.isRecordGeoLocationOnProofOfPlay) {
                    annotateWithLocationUpdate(stat, statDuration)
                }
                
                if (ApplicationSettings.default.statsEnabled && statEnabled) {
                    recordStat(stat)
                }
                
                // A null list fires nothing; each URL is filled in from the closed record and sent
                // on its own coroutine.
                urls?.forEach { url ->
                    var eventUrl = url
                    
                    // Replace the macros
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // [UNIX_TIMESTAMP] becomes the stop time in epoch milliseconds, [DURATION]
                        // the Double's text such as "5.5", and [ACTUAL_IMP] is removed.
                        eventUrl = eventUrl.replace("[UNIX_TIMESTAMP]", stat.to.time.toString())
                            .replace("[DURATION]", statDuration.toString())
                            .replace("[ACTUAL_IMP]", "")
                        
                        // [TIMESTAMP] uses the start time, not the stop time, with milliseconds
                        // and an offset such as +01:00.
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                        eventUrl = eventUrl.replace("[TIMESTAMP]", simpleDateFormat.format(stat.from))
                    }
                    
                    // Annotate with the Lat/Long at start (before LAT/LNG, which are substrings of these macros)
                    if (stat.geoStart != null) {
                        eventUrl = eventUrl.replace("LAT_START", stat.geoStart?.latitude.toString())
                            .replace("LNG_START", stat.geoStart?.longitude.toString())
                    } else {
                        // The start macros must be emptied too, or the later LAT pass would turn
                        // LAT_START into the end latitude followed by _START.
                        eventUrl = eventUrl.replace("LAT_START", "").replace("LNG_START", "")
                    }
                    
                    // Annotate with the Lat/Long at end
                    if (stat.geoEnd != null) {
                        // String.replace changes every occurrence of the letters LAT or LNG
                        // anywhere in the URL, not only bracketed macros.
                        eventUrl = eventUrl.replace("LAT", stat.geoEnd?.latitude.toString())
                            .replace("LNG", stat.geoEnd?.longitude.toString())
                    } else {
                        eventUrl = eventUrl.replace("LAT", "").replace("LNG", "")
                    }
                    
                    // Make the impression on the event URL
                    val finalEventUrl = eventUrl
                    // launch returns at once, so the HTTP call runs outside locker and does not
                    // hold up other start or stop calls.
                    CoroutineScope(Dispatchers.IO).launch {
                        impress(finalEventUrl)
                    }
                }
                
                return statDuration
            } else {
                LogMessage.info(TAG, "WidgetStop", "Closing stat record without an associated opening record.")
                return 0.0
            }
        }
    }
    
    /**
     * Without a current location nothing is added, and the record starts with no LOCATION
     * engagement and a null geoStart.
     */
    private fun annotateWithLocation(stat: Stat) {
        val location = ClientInfo.instance.currentGeoLocation
        if (location != null) {
            val engagement = Engagement().apply {
                // Example: latitude 1.5 and longitude 2.5 give "LOCATION:1.5,2.5", with count 1
                // and duration 0 until the stop call.
                this.tag = "LOCATION:${location.latitude},${location.longitude}"
                this.duration = 0.0
                this.count = 1
            }
            stat.engagements["LOCATION"] = engagement
            stat.geoStart = location
        }
    }
    
    /**
     * Completes the LOCATION engagement at stop time and handles three cases: a start location
     * with or without an end location, or only an end location.
     */
    private fun annotateWithLocationUpdate(stat: Stat, statDuration: Double) {
        val endLocation = ClientInfo.instance.currentGeoLocation
        
        if (stat.engagements.containsKey("LOCATION")) {
            // The duration is set even when no end location is known, so the engagement still
            // carries the full length.
            stat.engagements["LOCATION"]?.duration = statDuration
            if (endLocation != null) {
                stat.engagements["LOCATION"]?.let { engagement ->
                    engagement.tag = "${engagement.tag}|${endLocation.latitude},${endLocation.longitude}"
                }
                stat.geoEnd = endLocation
            }
        } else if (endLocation != null) {
            val engagement = Engagement().apply {
                this.tag = "LOCATION:${endLocation.latitude},${endLocation.longitude}"
                this.count = 1
                this.duration = statDuration
            }
            stat.engagements["LOCATION"] = engagement
            stat.geoEnd = endLocation
        }
    }
    
    /**
     * Builds the row on the caller's thread while it still holds locker, then inserts it on an IO
     * coroutine so the caller does not wait on the disk.
     */
    private fun recordStat(stat: Stat) {
        try {
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("type", stat.type.toString())
                // With seven S letters SimpleDateFormat pads the milliseconds to seven digits, so
                // 250 ms is written as "0000250"; the same pattern reads it back as 250 ms, and
                // the text still sorts in time order for the todt comparisons below.
                put("fromdt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS", Locale.US).format(stat.from))
                put("todt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS", Locale.US).format(stat.to))
                put("scheduleId", stat.scheduleId)
                put("layoutId", stat.layoutId)
                // Nulls become empty strings, so readers never get null here and the aggregation
                // key in getXmlForSend uses "" for them.
                put("widgetId", stat.widgetId ?: "")
                put("tag", stat.tag ?: "")
                // 0 means not yet claimed by any send batch; markRecordsForSend only picks rows
                // with 0 or NULL here.
                put("processing", 0)
                
                // Handle engagements
                if (stat.engagements.isNotEmpty()) {
                    // Stored as one JSON object per engagement key, for example
                    // {"LOCATION":{"tag":"…","duration":5.5,"count":1}}; an empty string means
                    // none.
                    val engagementsJson = JSONObject()
                    stat.engagements.forEach { (key, engagement) ->
                        val engagementObj = JSONObject().apply {
                            put("tag", engagement.tag)
                            put("duration", engagement.duration)
                            put("count", engagement.count)
                        }
                        engagementsJson.put(key, engagementObj)
                    }
                    put("engagements", engagementsJson.toString())
                } else {
                    put("engagements", "")
                }
            }
            
            // The database handle is got on the calling thread, so opening errors fall to the
            // outer catch, while insert errors are logged by the inner one.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    db.insert("stat", null, values)
                    // Once statsFlushCount records wait, the agent sends them without waiting for
                    // its interval.
                    if (totalRecorded() >= ApplicationSettings.default.statsFlushCount) statAgent?.wakeUp()
                } catch (e: Exception) {
                    LogMessage.error(TAG, "RecordStat", "Error saving stat to database: ${e.message}")
                }
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "RecordStat", "Error saving stat to database: ${e.message}")
        }
    }
    
    /**
     * Claims up to a set number of unmarked rows, lowest _id first, by writing marker into
     * processing, and returns true when at least one row changed. marker must not be 0, since 0
     * means unmarked.
     */
    fun markRecordsForSend(marker: Int, isBacklog: Boolean): Boolean {
        var markedSome = false
        // Only "individual" and "hourly" are matched by name below; any other value falls to the
        // daily arguments.
        val aggregationLevel = ApplicationSettings.default.aggregationLevel.lowercase(Locale.ROOT)
        
        val db = dbHelper.writableDatabase
        
        try {
            // The LIMIT sits in a subquery on _id because SQLite's UPDATE accepts ORDER BY and
            // LIMIT only in special builds.
            var sql = "UPDATE stat SET processing = ? WHERE _id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0"
            
            if (aggregationLevel != "individual") {
                // Hourly and daily levels claim only rows that ended before the current period
                // began, so a bucket still filling up is not sent in part.
                sql += " AND todt < ?"
            }
            
            sql += " ORDER BY _id LIMIT ?)"
            
            // The array order must match the placeholders: marker, then the todt cut-off when
            // present, then the row limit.
            val args = when (aggregationLevel) {
                "individual" -> arrayOf(
                    marker.toString(),
                    if (isBacklog) "300" else "50"
                )
                "hourly" -> {
                    // At 14:37 this gives today's date with "14:00:00.0000000", so a row ending at
                    // 13:59 qualifies and one ending at 14:05 waits.
                    val todtString = SimpleDateFormat("yyyy-MM-dd HH:00:00.0000000", Locale.US).format(Date())
                    arrayOf(
                        marker.toString(),
                        todtString,
                        if (isBacklog) "86400" else "3600"
                    )
                }
                else -> {
                    // Daily cuts off at today's midnight and always allows up to 86400 rows.
                    val todtString = SimpleDateFormat("yyyy-MM-dd 00:00:00.0000000", Locale.US).format(Date())
                    arrayOf(
                        marker.toString(),
                        todtString,
                        "86400"
                    )
                }
            }
            
            val stmt: SQLiteStatement = db.compileStatement(sql)
            // Every value is bound as text; the INTEGER affinity of processing turns the marker
            // into a number when it is stored and compared.
            args.forEachIndexed { index, arg ->
                stmt.bindString(index + 1, arg)
            }
            // use closes the compiled statement; executeUpdateDelete returns the number of rows
            // changed.
            val result = stmt.use { it.executeUpdateDelete() }
            
            markedSome = result > 0
        } catch (e: Exception) {
            // On an error nothing counts as marked and false is returned.
            LogMessage.error(TAG, "MarkRecordsForSend", "Error marking records: ${e.message}")
        }
        
        return markedSome
    }
    
    /**
     * Returns a claimed batch to the unmarked pool so a later markRecordsForSend can pick it up
     * again.
     */
    fun unmarkRecordsForSend(marker: Int) {
        try {
            val db = dbHelper.writableDatabase
            val sql = "UPDATE stat SET processing = 0 WHERE processing = ?"
            db.execSQL(sql, arrayOf(marker.toString()))
        } catch (e: Exception) {
            LogMessage.error(TAG, "UnmarkRecordsForSend", "Error unmarking records: ${e.message}")
        }
    }
    
    /**
     * Removes only the rows carrying this marker, so a batch claimed after this one is kept.
     */
    fun deleteSent(marker: Int) {
        try {
            val db = dbHelper.writableDatabase
            val sql = "DELETE FROM stat WHERE processing = ?"
            db.execSQL(sql, arrayOf(marker.toString()))
        } catch (e: Exception) {
            LogMessage.error(TAG, "DeleteSent", "Error deleting sent records: ${e.message}")
        }
    }
    
    /**
     * Renders the rows claimed by marker as a <log> element, either one <stat> per row or one per
     * aggregation bucket, and returns "<log></log>" if anything fails.
     */
    fun getXmlForSend(marker: Int): String {
        val aggregationLevel = ApplicationSettings.default.aggregationLevel.lowercase(Locale.ROOT)
        
        try {
            val factory = DocumentBuilderFactory.newInstance()
            val builder = factory.newDocumentBuilder()
            val document = builder.newDocument()
            
            val rootElement = document.createElement("log")
            document.appendChild(rootElement)
            
            val db = dbHelper.readableDatabase
            // IFNULL turns the NULL engagements of rows older than the version 2 column into "",
            // so the isNotEmpty checks below do not meet null.
            val cursor = db.rawQuery(
                "SELECT type, fromdt, todt, scheduleId, layoutId, widgetId, tag, IFNULL(engagements, \"\") AS engagements FROM stat WHERE processing = ?",
                arrayOf(marker.toString())
            )
            
            if (aggregationLevel == "individual") {
                while (cursor.moveToNext()) {
                    val type = cursor.getString(0)
                    // Parses the seven-digit stored form back to a Date; the output attributes
                    // drop the fraction and keep whole seconds.
                    val fromDt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS", Locale.US).parse(cursor.getString(1))
                    val toDt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS", Locale.US).parse(cursor.getString(2))
                    
                    val statElement = document.createElement("stat")
                    statElement.setAttribute("type", type.lowercase(Locale.ROOT))
                    statElement.setAttribute("fromdt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(fromDt))
                    statElement.setAttribute("todt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(toDt))
                    statElement.setAttribute("scheduleid", cursor.getString(3))
                    statElement.setAttribute("layoutid", cursor.getString(4))
                    statElement.setAttribute("mediaid", cursor.getString(5))
                    statElement.setAttribute("tag", cursor.getString(6))
                    // Rounds half up: 5500 ms gives 6 and 5499 ms gives 5.
                    statElement.setAttribute("duration", Math.round((toDt.time - fromDt.time) / 1000.0).toString())
                    statElement.setAttribute("count", "1")
                    
                    // Handle engagements
                    val engagementsJson = cursor.getString(7)
                    if (engagementsJson.isNotEmpty()) {
                        try {
                            val engagementsObj = JSONObject(engagementsJson)
                            val engagementsElement = document.createElement("engagements")
                            
                            val keys = engagementsObj.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val engObj = engagementsObj.getJSONObject(key)
                                
                                val engagementElement = document.createElement("engagement")
                                engagementElement.setAttribute("tag", engObj.getString("tag"))
                                engagementElement.setAttribute("duration", Math.round(engObj.getDouble("duration")).toString())
                                engagementElement.setAttribute("count", engObj.getInt("count").toString())
                                
                                engagementsElement.appendChild(engagementElement)
                            }
                            
                            statElement.appendChild(engagementsElement)
                        } catch (e: Exception) {
                            LogMessage.audit(TAG, "GetXmlForSend", "Error processing engagements: ${e.message}")
                        }
                    }
                    
                    rootElement.appendChild(statElement)
                }
            } else {
                // Collect the aggregated stats into this cache - each has a unique key
                val aggregatedStats = HashMap<String, Stat>()
                
                while (cursor.moveToNext()) {
                    val type = cursor.getString(0)
                    val fromDt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS", Locale.US).parse(cursor.getString(1))
                    val toDt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS", Locale.US).parse(cursor.getString(2))
                    // The rounded length comes from the row's own times, before they are moved to
                    // bucket bounds.
                    val duration = Math.round((toDt.time - fromDt.time) / 1000.0)
                    
                    val dtMidnight: Calendar
                    val dtMidnightTomorrow: Calendar
                    var dtHour: Calendar
                    var dtHourPlus1: Calendar
                    
                    // Daily buckets run from the start date's midnight to the next midnight; any
                    // other level here is cut by the hour.
                    if (aggregationLevel == "daily") {
                        dtMidnight = Calendar.getInstance()
                        dtMidnight.time = fromDt
                        dtMidnight.set(Calendar.HOUR_OF_DAY, 0)
                        dtMidnight.set(Calendar.MINUTE, 0)
                        dtMidnight.set(Calendar.SECOND, 0)
                        dtMidnight.set(Calendar.MILLISECOND, 0)
                        
                        dtMidnightTomorrow = Calendar.getInstance()
                        dtMidnightTomorrow.time = dtMidnight.time
                        dtMidnightTomorrow.add(Calendar.DAY_OF_MONTH, 1)
                    } else {
                        // First convert fromDt to an hour-on-the-hour
                        dtHour = Calendar.getInstance()
                        dtHour.time = fromDt
                        dtHour.set(Calendar.MINUTE, 0)
                        dtHour.set(Calendar.SECOND, 0)
                        dtHour.set(Calendar.MILLISECOND, 0)
                        
                        // Plus 1
                        dtHourPlus1 = Calendar.getInstance()
                        dtHourPlus1.time = dtHour.time
                        dtHourPlus1.add(Calendar.HOUR_OF_DAY, 1)
                        
                        dtMidnight = dtHour
                        dtMidnightTomorrow = dtHourPlus1
                    }
                    
                    // A row ending after its bucket keeps its own times and only merges with
                    // identical rows; any other row takes the bucket bounds. Hourly: 10:50 to
                    // 10:55 becomes 10:00 to 11:00, while 10:50 to 11:05 stays as is; an end at
                    // exactly 11:00:00.000 is not later, so it is bucketed.
                    val dtFromDt = if (toDt.time > dtMidnightTomorrow.time.time) fromDt else dtMidnight.time
                    val dtToDt = if (toDt.time > dtMidnightTomorrow.time.time) toDt else dtMidnightTomorrow.time
                    
                    // getInt reads the stored numbers directly, so the key and the rendered ids
                    // use the plain integer text.
                    val layoutId = cursor.getInt(4)
                    val scheduleId = cursor.getInt(3)
                    val widgetId = cursor.getString(5)
                    val tag = cursor.getString(6)
                    val engagementsJson = cursor.getString(7)
                    
                    // Rows with the same key are merged: the same type, schedule, layout, widget
                    // and tag in the same period. Both bounds are cut to the minute, so a
                    // 10:00–11:00 bucket ends the key with …1000 followed by …1100.
                    val statKey = "$type$scheduleId-$layoutId-$widgetId$tag${SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(dtFromDt)}${SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(dtToDt)}"
                    
                    // Do we already have a stat for this period?
                    if (!aggregatedStats.containsKey(statKey)) {
                        // The first row for a key starts the aggregate at count 1 with that row's
                        // rounded seconds.
                        val stat = Stat().apply {
                            this.type = StatType.fromString(type)
                            this.scheduleId = scheduleId
                            this.layoutId = layoutId
                            this.widgetId = widgetId
                            this.tag = tag
                            this.from = dtFromDt
                            this.to = dtToDt
                            this.count = 1
                            this.duration = duration.toDouble()
                            
                            // Handle engagements
                            if (engagementsJson.isNotEmpty()) {
                                try {
                                    val engagementsObj = JSONObject(engagementsJson)
                                    val keys = engagementsObj.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()
                                        val engObj = engagementsObj.getJSONObject(key)
                                        
                                        val engagement = Engagement().apply {
                                            this.tag = engObj.getString("tag")
                                            this.duration = engObj.getDouble("duration")
                                            this.count = engObj.getInt("count")
                                        }
                                        
                                        this.engagements[key] = engagement
                                    }
                                } catch (e: Exception) {
                                    LogMessage.audit(TAG, "GetXmlForSend", "Error parsing engagements: ${e.message}")
                                }
                            }
                        }
                        
                        aggregatedStats[statKey] = stat
                    } else {
                        // Add to the stat
                        val existingStat = aggregatedStats[statKey]!!
                        // Later rows add one to the count and their rounded seconds, so rows of 5
                        // s and 7 s end as count 2 and duration 12.
                        existingStat.count += 1
                        existingStat.duration += duration
                        
                        // Merge engagements
                        if (engagementsJson.isNotEmpty()) {
                            try {
                                val engagementsObj = JSONObject(engagementsJson)
                                val keys = engagementsObj.keys()
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    val engObj = engagementsObj.getJSONObject(key)
                                    
                                    // Engagements under the same key add their counts and
                                    // durations; the tag of the first one is kept.
                                    if (existingStat.engagements.containsKey(key)) {
                                        // Add to existing engagement
                                        val existingEngagement = existingStat.engagements[key]!!
                                        existingEngagement.count += engObj.getInt("count")
                                        existingEngagement.duration += engObj.getDouble("duration")
                                    } else {
                                        // Create new engagement
                                        val engagement = Engagement().apply {
                                            this.tag = engObj.getString("tag")
                                            this.duration = engObj.getDouble("duration")
                                            this.count = engObj.getInt("count")
                                        }
                                        existingStat.engagements[key] = engagement
                                    }
                                }
                            } catch (e: Exception) {
                                LogMessage.audit(TAG, "GetXmlForSend", "Error merging engagements: ${e.message}")
                            }
                        }
                    }
                }
                
                // All stats must be now merged and can be rendered
                for (stat in aggregatedStats.values) {
                    val statElement = document.createElement("stat")
                    statElement.setAttribute("type", stat.type.toString().lowercase(Locale.ROOT))
                    statElement.setAttribute("fromdt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(stat.from))
                    statElement.setAttribute("todt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(stat.to))
                    statElement.setAttribute("scheduleid", stat.scheduleId.toString())
                    statElement.setAttribute("layoutid", stat.layoutId.toString())
                    statElement.setAttribute("mediaid", stat.widgetId ?: "")
                    statElement.setAttribute("tag", stat.tag ?: "")
                    // toInt loses nothing here, since every added duration was already rounded to
                    // whole seconds.
                    statElement.setAttribute("duration", stat.duration.toInt().toString())
                    statElement.setAttribute("count", stat.count.toString())
                    
                    // Add engagements
                    if (stat.engagements.isNotEmpty()) {
                        val engagementsElement = document.createElement("engagements")
                        
                        for (engagement in stat.engagements.values) {
                            val engagementElement = document.createElement("engagement")
                            engagementElement.setAttribute("tag", engagement.tag)
                            // Engagement durations were added unrounded, so rounding happens once,
                            // here: 2.4 plus 2.4 renders as 5, not 4.
                            engagementElement.setAttribute("duration", Math.round(engagement.duration).toString())
                            engagementElement.setAttribute("count", engagement.count.toString())
                            
                            engagementsElement.appendChild(engagementElement)
                        }
                        
                        statElement.appendChild(engagementsElement)
                    }
                    
                    rootElement.appendChild(statElement)
                }
            }
            
            cursor.close()
            
            // Convert the DOM document to a String
            val transformerFactory = TransformerFactory.newInstance()
            val transformer = transformerFactory.newTransformer()
            val source = DOMSource(document)
            val writer = StringWriter()
            val result = StreamResult(writer)
            // The default Transformer copies the DOM unchanged into the writer.
            transformer.transform(source, result)
            return writer.toString()
        } catch (e: Exception) {
            LogMessage.error(TAG, "GetXmlForSend", "Error generating XML: ${e.message}")
            // The fallback is an empty log element.
            return "<log></log>"
        }
    }
    
    /**
     * Counts every stored row, claimed or not; recordStat compares it with statsFlushCount to wake
     * the agent early. Returns 0 on error.
     */
    fun totalRecorded(): Int {
        try {
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery("SELECT COUNT(*) FROM stat", null)
            // COUNT(*) always yields one row, so moveToFirst has a row to read.
            cursor.moveToFirst()
            val count = cursor.getInt(0)
            cursor.close()
            return count
        } catch (e: Exception) {
            LogMessage.error(TAG, "TotalRecorded", "Error counting stats: ${e.message}")
            return 0
        }
    }
    
    /**
     * Counts rows that markRecordsForSend could take under the current level: all rows for
     * individual, otherwise those ending before the current hour or day began. Rows already
     * claimed are counted as well.
     */
    fun totalReady(): Int {
        val aggregationLevel = ApplicationSettings.default.aggregationLevel.lowercase(Locale.ROOT)
        
        if (aggregationLevel == "individual") {
            return totalRecorded()
        }
        
        val todtString: String
        
        if (aggregationLevel == "daily") {
            todtString = SimpleDateFormat("yyyy-MM-dd 00:00:00.0000000", Locale.US).format(Date())
        } else {
            // Builds the same cut-off as the hourly branch of markRecordsForSend, for example
            // "…14" plus ":00:00.0000000".
            val currentHour = SimpleDateFormat("yyyy-MM-dd HH", Locale.US).format(Date())
            todtString = "$currentHour:00:00.0000000"
        }
        
        try {
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM stat WHERE todt < ?",
                arrayOf(todtString)
            )
            cursor.moveToFirst()
            val count = cursor.getInt(0)
            cursor.close()
            return count
        } catch (e: Exception) {
            LogMessage.error(TAG, "TotalReady", "Error counting ready stats: ${e.message}")
            return 0
        }
    }
    
    /**
     * Sends a GET to the event URL; a non-success status or an IOException queues the URL for a
     * retry, while any other exception, such as an IllegalArgumentException for a malformed URL,
     * is only logged and the URL is dropped.
     */
    private fun impress(url: String) {
        try {
            val request = Request.Builder()
                .url(url)
                .build()
            
            // use closes the response so its connection goes back to the pool.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Write into the database for later sending
                    queueImpressionUrl(url)
                }
            }
        } catch (e: IOException) {
            // Write into the database for later sending
            queueImpressionUrl(url)
        } catch (e: Exception) {
            LogMessage.error(TAG, "Impress", "Unexpected error calling impression URL. Url: $url")
        }
    }
    
    /**
     * Stores the URL with processing 0 so dispatchQueuedImpressionUrls can claim it later.
     */
    private fun queueImpressionUrl(url: String) {
        try {
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("url", url)
                put("processing", 0)
            }
            db.insert("impressions", null, values)
        } catch (e: Exception) {
            LogMessage.error(TAG, "QueueImpressionUrl", "Error saving URL to database: ${e.message}")
        }
    }
    
    /**
     * Claims up to ten queued URLs with marker, launches a call for each and then deletes the
     * claimed rows. A call that fails again comes back through queueImpressionUrl as a new row
     * with processing 0, which the delete with this marker does not touch.
     */
    fun dispatchQueuedImpressionUrls(marker: Int) {
        try {
            val db = dbHelper.writableDatabase
            
            // Mark top 10
            db.execSQL(
                "UPDATE impressions SET processing = ? WHERE _id IN (SELECT _id FROM impressions WHERE ifnull(processing, 0) = 0 ORDER BY _id LIMIT ?)",
                arrayOf(marker.toString(), "10")
            )
            
            // Call those
            val cursor = db.rawQuery("SELECT url FROM impressions WHERE processing = ?", arrayOf(marker.toString()))
            // Each URL gets its own coroutine, so this loop only starts the calls and does not
            // wait for them.
            while (cursor.moveToNext()) {
                val url = cursor.getString(0)
                CoroutineScope(Dispatchers.IO).launch {
                    impress(url)
                }
            }
            cursor.close()
            
            // Delete what we have marked
            db.execSQL("DELETE FROM impressions WHERE processing = ?", arrayOf(marker.toString()))
        } catch (e: Exception) {
            LogMessage.error(TAG, "DispatchQueuedImpressionUrls", "Error dispatching URLs: ${e.message}")
        }
    }
    
    /**
     * onCreate builds the current schema for new installs; onUpgrade moves older files forward one
     * version step at a time.
     */
    private inner class StatDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS stat (_id INTEGER PRIMARY KEY, fromdt TEXT, todt TEXT, type TEXT, scheduleId INTEGER, layoutId INTEGER, widgetId TEXT, tag TEXT, processing INTEGER, engagements TEXT)")
            db.execSQL("CREATE TABLE IF NOT EXISTS impressions (_id INTEGER PRIMARY KEY, url TEXT, processing INTEGER)")
        }
        
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                // Rows already in a version 1 file get NULL engagements, which getXmlForSend reads
                // as "" through IFNULL.
                db.execSQL("ALTER TABLE stat ADD COLUMN engagements TEXT")
            }
            if (oldVersion < 3) {
                // IF NOT EXISTS keeps this step harmless if the table is already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS impressions (_id INTEGER PRIMARY KEY, url TEXT, processing INTEGER)")
            }
        }
    }
}
