/*
 * Runs the whole player under Robolectric: MainActivity bound to PlayerService, whose Schedule
 * starts the agent threads, against TestSupport.Cms, which serves settings and records calls.
 * startPlayer() registers the display, starts the player and waits until the schedule is ready.
 * tearDown then finishes the activity, destroys the service and closes the Cms in that order. The
 * tests cover agent restarts, settings re-applied on collect, reading a register answer, the
 * splash timeout, service lifetime across activities, status on a layout change and the settings
 * round trip.
 */
package com.solvenor.digitalsignageplayer.service

import android.view.View
import android.view.ViewGroup
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.action.Command
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.Schedule
import com.solvenor.digitalsignageplayer.logic.ScheduleItem
import com.solvenor.digitalsignageplayer.rendering.Layout
import com.solvenor.digitalsignageplayer.ui.MainActivity
import com.solvenor.digitalsignageplayer.xmdsAgents.RegisterAgent
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** Job 4: MainActivity runs PlayerService, whose Schedule starts every agent, against the CMS stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerRunTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: ApplicationSettings
    private var cms: TestSupport.Cms? = null
    private var service: ServiceController<PlayerService>? = null
    private lateinit var main: ActivityController<MainActivity>
    /**
     * A port free when chosen: the socket on port 0 gets one from the system and is closed at
     * once, leaving it for the embedded server.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /** A READY display, as after registering, whose MainActivity binds the running service. */
    private fun startPlayer(cmsSettings: String = ""): PlayerService {
        // collectInterval=3 makes collects come often enough for the waits below. cmsSettings adds
        // lines after the port, so a test can set more keys.
        cms = TestSupport.Cms(mapOf("settings.properties" to "collectInterval=3\nembeddedServerPort=$port\n$cmsSettings"))
        settings = TestSupport.startApp()
        cms!!.register(settings)
        // Set locally as well, so the embedded server uses the chosen port from the start, not
        // only once a collect applies it.
        settings.embeddedServerPort = port
        TestSupport.startPlayer().let { (activity, player) -> main = activity; service = player }
        // The returned service is only used once its Schedule reports ready.
        TestSupport.waitFor { service!!.get().binder.isScheduleReady() }
        return service!!.get()
    }

    private fun finishMain() {
        main.get().finish()
        main.pause().stop().destroy()
    }

    @After
    fun tearDown() {
        // main stays uninitialised in tests that never start the player, and is already destroyed
        // if the test finished it.
        if (::main.isInitialized && !main.get().isDestroyed) finishMain()
        service?.destroy()
        cms?.close()
    }

    @Test
    fun agentsRunAndRegistrationAppliesTheCmsSettings() {
        // Starting values: audit logging and an empty XMR address, both replaced later in this
        // test.
        val player = startPlayer("logLevel=audit\nxmrNetworkAddress=\n")
        val config = File(settings.libraryPath, "config.xml")
        // Two RegisterDisplay calls plus status.json show that at least one repeat collect has run
        // and a status was written.
        TestSupport.waitFor(40) { cms!!.calls("RegisterDisplay") >= 2 && File(settings.libraryPath, "status.json").exists() }
        // Nine agents must be reported running.
        assertEquals(9, player.binder.getSchedule()!!.getAgentStatus().values.count { it })
        // An agent thread that ended (here the XMR subscriber's) is started again at the next check.
        val schedule = player.binder.getSchedule()!!
        // agentThreads is private and keyed by agent name; it is read by reflection to reach one
        // thread.
        val threads = Schedule::class.java.getDeclaredField("agentThreads").apply { isAccessible = true }.get(schedule) as Map<*, *>
        (threads["xmrSubscriber"] as Thread).apply { interrupt(); join(5000) }
        TestSupport.waitFor(30) { schedule.getAgentStatus().values.count { it } == 9 }
        assertTrue(config.readText().contains("<collectInterval>3</collectInterval>"))
        val content = main.get().findViewById<View>(R.id.content_container)
        // The status sent must carry the content container's real width and height.
        TestSupport.waitFor { cms!!.received("NotifyStatus").any { it.readText().contains("\"width\":${content.width},\"height\":${content.height},") } }

        // A TCP address on a free local port. Only the subscriber status naming it is checked, so
        // nothing has to listen there.
        val xmr = "tcp://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        // The next collect must pick up the new logLevel and XMR address, write them to config.xml
        // and apply them.
        File(cms!!.folder, "settings.properties").appendText("logLevel=error\nxmrNetworkAddress=$xmr\n")
        TestSupport.waitFor(40) { config.readText().contains("<logLevel>error</logLevel>") && ClientInfo.instance.xmrSubscriberStatus.contains(xmr) }
        assertEquals("error", settings.logLevel)
        assertTrue(player.binder.getSchedule()!!.isRunning())
    }

    @Test
    fun aReadyAnswerWithoutTheDisplaysSettingsIsAFailedRegister() {
        settings = TestSupport.startApp()
        // Endpoint answers every request with 200 and a READY activation message that carries no
        // display settings.
        TestSupport.Endpoint(200, "<ActivationMessage>&lt;display code=\"READY\" message=\"Display is ready\"/&gt;</ActivationMessage>").use { cms ->
            settings.serverUri = cms.url
            val agent = RegisterAgent(app)
            val results = LinkedBlockingQueue<Boolean>()
            agent.onRegisterCompleteListener = RegisterAgent.OnRegisterCompleteListener { results.add(it) }
            Thread(agent::run).start()
            try {
                // poll() returns null after 20 s with no result, which also fails the assert.
                assertEquals(true, results.poll(20, TimeUnit.SECONDS))
            } finally {
                // Stopped in finally, so the agent thread does not outlive the test even when the
                // assert fails.
                agent.stop()
            }
        }
    }

    @Test
    fun splashShowsUntilALayoutPlaysAndItsTimeoutAsksForTheNextLayout() {
        startPlayer()
        val activity = main.get()
        val splash = ArrayList<View>()
        // The splash is found by its loading text and must appear exactly once.
        activity.findViewById<View>(R.id.content_container).findViewsWithText(splash, activity.getString(R.string.main_loading_loading), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, splash.size)
        // A timeout of 1 makes the activity ask Schedule for the next layout, which shows as the
        // "NextLayout: called" log under tag ScheduleClass.
        activity.showSplashScreen(1)
        TestSupport.waitFor { ShadowLog.getLogsForTag("ScheduleClass").any { it.msg == "NextLayout: called" } }
    }

    @Test
    fun serviceOutlivesARecreatedOrRelaunchedActivityAndStopsWhenItFinishes() {
        val player = startPlayer()
        // The activity binding the service sets onScheduleChange, so waiting for it means the bind
        // is done.
        TestSupport.waitFor { player.onScheduleChange != null }
        val callbacks = player.onScheduleChange
        main.recreate()
        // The recreated activity installs a new callbacks object, and no stop request is sent on
        // the way.
        TestSupport.waitFor { player.onScheduleChange.let { it != null && it !== callbacks } }
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(player.binder.isScheduleReady())

        // A relaunch (the watchdog's) binds the new activity before the old one finishes: the
        // new one takes the callbacks over.
        val recreated = player.onScheduleChange
        val relaunched = Robolectric.buildActivity(MainActivity::class.java).setup()
        finishMain()
        main = relaunched
        // Finishing the old activity asks for the service to stop, yet the relaunched activity
        // must still take the callbacks over.
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        TestSupport.waitFor { player.onScheduleChange.let { it != null && it !== recreated } }
    }

    @Test
    fun playingALayoutStopsTheOneBeforeAndSendsItAsStatus() {
        startPlayer("sendCurrentLayoutAsStatusUpdate=true\n")
        TestSupport.waitFor { settings.sendCurrentLayoutAsStatusUpdate }
        // One full-screen region with a 10 s spacer; ids 6 and 7 both point at this file.
        val file = File(settings.libraryPath, "7.xlf").apply {
            writeText("<layout id=\"7\" width=\"1920\" height=\"1080\"><region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><media id=\"8\" type=\"spacer\" duration=\"10\"/></region></layout>")
        }
        // Layout 7 comes while layout 6 is still being prepared
        for (id in 6..7) main.get().changeToNextLayout(ScheduleItem().apply { this.id = id; scheduleId = 1; layoutFile = file.path })
        // The layout id sits inside a JSON string in the status body, hence the escaped quote
        // before the colon.
        TestSupport.waitFor { cms!!.received("NotifyStatus").any { it.readText().contains("currentLayoutId\\\":7") } }
        val content = main.get().findViewById<ViewGroup>(R.id.content_container)
        // No child of the content container may still be layout 6 once 7 has been reported.
        assertTrue((0 until content.childCount).none { (content.getChildAt(it) as? Layout)?.scheduleItem?.id == 6 })
    }

    @Test
    fun configKeepsEverySettingThroughARestart() {
        settings = TestSupport.startApp()
        // Default names of the four stored files.
        assertEquals(listOf("schedule.xml", "cacheManager.xml", "requiredFiles.xml", "log.xml"),
            listOf(File(settings.scheduleLocation).name, File(settings.cacheManagerLocation).name, settings.requiredFilesFile, settings.logLocation))
        // Paths and these flags are left out of the round trip, and so is any property starting
        // with "_".
        val skipped = setOf("loading", "globalSettingsFile", "globalSettingsLocation", "cacheManagerLocation", "scheduleLocation", "libraryPath", "xmdsCheckRf", "xmdsCheckSchedule")
        val properties = ApplicationSettings::class.memberProperties.filterIsInstance<KMutableProperty1<ApplicationSettings, Any?>>()
            .filter { !it.name.startsWith("_") && it.name !in skipped }.onEach { it.isAccessible = true }
        // Each property gets a value built from its index, e.g. index 4 gives "value4", 5 or 4.5f.
        // Every Boolean becomes true, and other types keep their values.
        properties.forEachIndexed { i, p ->
            when (p.returnType.classifier) {
                String::class -> p.set(settings, "value$i")
                Int::class -> p.set(settings, i + 1)
                Float::class -> p.set(settings, i + 0.5f)
                Boolean::class -> p.set(settings, true)
            }
        }
        settings.commands = listOf(Command().apply { code = "reboot"; commandString = "reboot now"; validation = "done" })
        // A snapshot as strings, compared with the same properties read back after a fresh start.
        val saved = properties.associate { it.name to it.get(settings).toString() }
        settings.save()

        // A second startApp must load what save() wrote.
        val loaded = TestSupport.startApp()
        // commands is a list of Command objects, so it is checked field by field below.
        assertEquals(saved - "commands", properties.associate { it.name to it.get(loaded).toString() } - "commands")
        assertEquals(listOf("reboot", "reboot now", "done"), loaded.commands!!.single().let { listOf(it.code, it.commandString, it.validation) })
    }
}
