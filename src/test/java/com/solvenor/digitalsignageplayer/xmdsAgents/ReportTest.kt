/*
 * Checks what the player reports to a CMS. One test runs the whole player against a local CMS and
 * waits for stats, logs and a fault to arrive. Another points the log and stat agents at an
 * endpoint that answers only 429 and checks that each sends again. The rest call the parts
 * directly. They check that the log level decides which categories reach the log files, that
 * StatManager sums durations per layout, widget and hour or day, and that CacheManager drops
 * faults whose ttl has passed.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.log.XiboTraceListener
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.UnsafeFaultCodes
import com.solvenor.digitalsignageplayer.stats.StatManager
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.w3c.dom.Element

/** Job 11: logs, proof-of-play stats and faults reach the CMS; the log level, aggregation and fault ttl rules. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * Second precision in a fixed locale, the form compared with the fromdt and todt of the first
     * test's stats.
     */
    private val seconds = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Each stat sent as "type layoutid mediaid fromdt-todt duration count". */
    private fun stats(xml: String): Set<String> {
        val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).getElementsByTagName("stat")
        // Fields are joined by single spaces, so a layout stat with an empty mediaid reads "layout
        // 1  FROM-TO 1 1" with two spaces; the set ignores order and repeats across bodies.
        return (0 until nodes.length).map { nodes.item(it) as Element }.map { s ->
            listOf("type", "layoutid", "mediaid").joinToString(" ") { s.getAttribute(it) } +
                " ${s.getAttribute("fromdt")}-${s.getAttribute("todt")} ${s.getAttribute("duration")} ${s.getAttribute("count")}"
        }.toSet()
    }

    @Test
    fun playerSendsLogsStatsAndFaults() {
        val settings = TestSupport.startApp()
        val port = ServerSocket(0).use { it.localPort }
        TestSupport.Cms(mapOf("settings.properties" to "collectInterval=60\nstatsEnabled=true\nlogLevel=audit\nstatsFlushCount=2\nembeddedServerPort=$port\n")).use { cms ->
            cms.register(settings)
            settings.embeddedServerPort = port
            settings.logLevel = "audit"
            settings.statsEnabled = true
            // In force before registering, whose answer may come after the stats are recorded
            settings.statsFlushCount = 2
            // A fault for widget 21 with a 600 s ttl, so it is still listed when faults are
            // reported; the final assertion looks for its widgetId.
            CacheManager.instance.addUnsafeWidget(UnsafeFaultCodes.XlfNoWidgetData, "21", "No data", 600)
            val (main, service) = TestSupport.startPlayer()
            val activity = main.get()
            // A layout and its widget play for a second, recorded as Layout and Region record
            // them; they start as a second turns, so the seconds sent are known.
            val play = UUID.randomUUID()
            // Sleeps to the next whole second: at 350 ms into a second it sleeps 650 ms, so from
            // and from + 1000 format to the exact seconds the stats should carry.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000)
            val from = Date()
            StatManager.instance.layoutStart(play, 1, 1)
            StatManager.instance.widgetStart(play, 1, 1, "11")
            Thread.sleep(1000)
            StatManager.instance.widgetStop(play, 1, 1, "11", true, null)
            StatManager.instance.layoutStop(play, 1, 1, true)
            val time = "${seconds.format(from)}-${seconds.format(Date(from.time + 1000))}"
            // Expected in the helper's form: empty mediaid for the layout, and duration 1 and
            // count 1 for each.
            val played = listOf("layout 1  $time 1 1", "media 1 11 $time 1 1")
            try {
                TestSupport.waitFor(60) {
                    // runCatching treats a body that fails to parse as not yet arrived; logs and
                    // faults only need to have been sent at all.
                    runCatching { cms.received("SubmitStats").flatMap { stats(it.readText()) }.containsAll(played) }.getOrDefault(false) &&
                        cms.received("SubmitLog").isNotEmpty() && cms.received("ReportFaults").isNotEmpty()
                }
            } finally {
                activity.finish()
                service.destroy()
            }

            val log = cms.received("SubmitLog").joinToString("") { it.readText() }
            // The log is trace entries in the Audit category and includes the service's own
            // onCreate entry.
            assertTrue(log.startsWith("<log><trace date=") && log.contains("category=\"Audit\"><logdate>") && log.contains("<method>PlayerService.onCreate</method>"))
            assertTrue(cms.received("ReportFaults").any { it.readText().contains("\"widgetId\":\"21\"") })
        }
    }

    @Test
    fun rateLimitedLogsAndStatsAreSentAgainAfterTheServersWait() {
        val settings = TestSupport.startApp()
        settings.logLevel = "audit"
        settings.statsEnabled = true
        StatManager.instance.initDatabase(RuntimeEnvironment.getApplication())
        val play = UUID.randomUUID()
        StatManager.instance.layoutStart(play, 1, 1)
        StatManager.instance.layoutStop(play, 1, 1, true)
        // Waits until the one play is stored, so the stat agent has a record to send.
        TestSupport.waitFor { StatManager.instance.totalRecorded() == 1 }
        // A bare 429 with a one-second Retry-After, far shorter than the collect interval
        TestSupport.Endpoint(429).use { cms ->
            settings.serverUri = cms.url
            val logs = LogAgent()
            val stats = StatAgent()
            Thread(logs::run).start()
            Thread(stats::run).start()
            try {
                // A second call to each endpoint shows that both agents tried again after the 429.
                TestSupport.waitFor { cms.calls("submitLog") >= 2 && cms.calls("submitStats") >= 2 }
            } finally {
                logs.stop()
                stats.stop()
            }
        }
    }

    @Test
    fun logLevelFiltersWhatIsKept() {
        val settings = TestSupport.startApp()
        // Expected categories per level, in the order written: audit keeps all four, with the
        // trace line logged as Audit; info keeps only Info and Error; error keeps only Error; off
        // keeps none.
        for ((level, kept) in listOf("off" to "", "error" to "Error", "info" to "Info Error", "audit" to "Audit Audit Info Error")) {
            settings.logLevel = level
            // The level also prefixes each method name, such as info.e, so each pass finds only
            // its own lines in the shared log files.
            LogMessage.trace(level, "t", "trace")
            LogMessage.audit(level, "a", "audit")
            LogMessage.info(level, "i", "info")
            LogMessage.error(level, "e", "error & <more>")
            // The error is kept in memory, with its & and < unchanged, at every level but off.
            assertEquals(level != "off", ClientInfo.instance.logMessages.read().any { it.method == "$level.e" && it.message == "error & <more>" })
            XiboTraceListener.flush()
            // Reads, after the flush, every library file whose name starts with logLocation.
            val lines = File(settings.libraryPath).listFiles()!!.filter { it.name.startsWith(settings.logLocation) }.flatMap { it.readLines() }
            // Takes the category attribute of each of this level's lines in file order; the !!
            // fails the test on a line without one.
            assertEquals(kept, lines.filter { it.contains("<method>$level.") }.joinToString(" ") { Regex("category=\"(\\w+)\"").find(it)!!.groupValues[1] })
        }
    }

    @Test
    fun statsAreAggregatedPerLayoutWidgetAndPeriod() {
        val settings = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        val stats = StatManager.instance.apply { initDatabase(app) }
        stats.totalRecorded()
        // day is the date 24 hours ago, and next (below) is today's date, the end of the daily
        // bucket.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000))
        val db = app.openOrCreateDatabase("pop.db", 0, null)
        // Worked sums, hourly: layout 1 has 10 s and 12 s inside 10:00 to 11:00, so 22 over 2
        // plays; layout 2 and the media row stand alone; the 10:55 to 11:05 row crosses the hour
        // and stays its own 600 s stat. Daily: 10 + 12 + 600 = 622 over 3.
        for ((type, layout, widget, from, to) in listOf(
            listOf("layout", "1", "", "10:05:00", "10:05:10"), listOf("layout", "1", "", "10:20:00", "10:20:12"),
            listOf("layout", "2", "", "10:30:00", "10:30:15"), listOf("media", "1", "11", "10:05:00", "10:05:10"),
            listOf("layout", "1", "", "10:55:00", "11:05:00"))) {
            // Rows go straight into pop.db with seven-digit fractional seconds, schedule 5 and
            // processing 0.
            db.execSQL("INSERT INTO stat (type, fromdt, todt, scheduleId, layoutId, widgetId, tag, processing, engagements) VALUES (?, ?, ?, 5, ?, ?, '', 0, '')",
                arrayOf(type, "$day $from.0000000", "$day $to.0000000", layout, widget))
        }
        db.close()
        settings.aggregationLevel = "Hourly"
        // true means rows were marked for send batch 7 and grouped at the level just set;
        // unmarking lets batch 8 take the same rows at the daily level.
        assertTrue(stats.markRecordsForSend(7, false))
        assertEquals(setOf("layout 1  $day 10:00:00-$day 11:00:00 22 2", "layout 2  $day 10:00:00-$day 11:00:00 15 1",
            "media 1 11 $day 10:00:00-$day 11:00:00 10 1", "layout 1  $day 10:55:00-$day 11:05:00 600 1"), stats(stats.getXmlForSend(7)))
        stats.unmarkRecordsForSend(7)
        settings.aggregationLevel = "Daily"
        assertTrue(stats.markRecordsForSend(8, false))
        val next = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(setOf("layout 1  $day 00:00:00-$next 00:00:00 622 3", "layout 2  $day 00:00:00-$next 00:00:00 15 1",
            "media 1 11 $day 00:00:00-$next 00:00:00 10 1"), stats(stats.getXmlForSend(8)))
    }

    @Test
    fun faultsAreReportedUntilTheirTtlRunsOut() {
        TestSupport.startApp()
        val cache = CacheManager.instance
        // The ttl is in seconds: 1 runs out within the 1100 ms sleep, while 30 * 86400 = 2,592,000
        // s is 2,592,000,000 ms, past the Int limit of 2,147,483,647.
        cache.addUnsafeWidget(UnsafeFaultCodes.XlfNoWidgetData, "21", "No data", 1)
        // Thirty days, longer than an Int of milliseconds holds.
        cache.addUnsafeWidget(UnsafeFaultCodes.VideoSource, "22", "No source", 30 * 86400)
        assertEquals(2, JSONArray(cache.unsafeListAsJsonString()).length())
        Thread.sleep(1100)
        val faults = JSONArray(cache.unsafeListAsJsonString())
        assertEquals(listOf("22"), (0 until faults.length()).map { faults.getJSONObject(it).getString("widgetId") })
        assertFalse(cache.isUnsafeWidget("21"))
        assertTrue(cache.isUnsafeWidget("22"))
    }
}
