/*
 * Runs the XMR publisher from stubs/xmr as a separate Java process and feeds it messages as JSON
 * files dropped into its folder. The first test lets a PlayerService subscribe through the CMS
 * settings and records every ScheduleItem it hands on. The second test drives an XmrSubscriber
 * directly and records which actions get through.
 */
package com.solvenor.digitalsignageplayer.action

import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.HardwareKey
import com.solvenor.digitalsignageplayer.logic.ScheduleItem
import com.solvenor.digitalsignageplayer.service.PlayerService
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zeromq.ZMQ

/** Job 9: XMR push messages from the publisher stand-in (stubs/xmr) to the running player. */
@RunWith(RobolectricTestRunner::class)
class XmrTest {
    /** The publisher stand-in on 127.0.0.1:port; send puts a message in its folder and waits until it is published. */
    private class Xmr(private val folder: File, val port: Int = ServerSocket(0).use { it.localPort }) : Closeable {
        // Turns the JeroMQ jar's resource URL into a file path for the classpath. For example,
        // "jar:file:/libs/jeromq.jar!/org/zeromq/ZMQ.class" gives "/libs/jeromq.jar".
        private val jeromq = ZMQ::class.java.getResource("ZMQ.class")!!.path.substringAfter("file:").substringBefore("!")
        // Xmr.java runs in source-file mode with the port and folder as arguments. Nothing waits
        // for it to listen here; the tests wait for the subscriber to connect instead.
        private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", jeromq,
            "stubs/xmr/Xmr.java", port.toString(), folder.path).redirectErrorStream(true).redirectOutput(File(folder, "xmr.log")).start()

        // The JSON is written as .tmp and then renamed, so the publisher never reads a
        // half-written file. The .json file disappearing is taken as the sign that the publisher
        // has picked it up.
        fun send(key: String, json: String) {
            val file = File(folder, "xmr/$key.json")
            File(folder, "xmr/$key.tmp").apply { parentFile.mkdirs(); writeText(json) }.renameTo(file)
            TestSupport.waitFor(10) { !file.exists() }
        }

        override fun close() = process.destroy()
    }

    /** The layouts Schedule hands to PlayerService (and so to MainActivity) are what the screen shows. */
    @Test
    fun cmsMessagesDriveThePlayer() {
        val settings = TestSupport.startApp()
        // The XMR port is chosen first because it must go into the CMS settings as
        // xmrNetworkAddress before the publisher starts on it.
        val port = ServerSocket(0).use { it.localPort }
        val cms = TestSupport.Cms(mapOf("settings.properties" to
            "collectInterval=60\nembeddedServerPort=9781\nxmrNetworkAddress=tcp://127.0.0.1:$port\n"))
        val xmr = Xmr(cms.folder, port)
        cms.register(settings)
        val shown = CopyOnWriteArrayList<ScheduleItem>()
        // Only the service is built, with no activity, so shown holds every layout the service
        // would pass on to the screen, in order.
        val service = Robolectric.buildService(PlayerService::class.java).create()
        service.get().onScheduleChange = { shown.add(it) }
        try {
            service.get().initAndSetupScheduleCallbacks()
            // Messages are sent only after the status reads connected, since a ZeroMQ subscriber
            // does not receive what was published before it joined.
            TestSupport.waitFor(60) { ClientInfo.instance.xmrSubscriberStatus.startsWith("Connected (") }

            // Counts only the successful Schedule answers logged by the CMS process.
            val scheduleCalls = { File(cms.folder, "cms.log").readLines().count { it == "200 Schedule" } }
            TestSupport.waitFor { scheduleCalls() > 0 }
            val before = scheduleCalls()
            // The schedule file is changed before collectNow. The 10-second wait for one more
            // Schedule call than before is much shorter than the 60-second collectInterval, so the
            // extra call comes from the push rather than the timer.
            File(cms.folder, "schedule.xml").appendText("<!-- changed -->")
            xmr.send(settings.hardwareKey, """{"action":"collectNow"}""")
            TestSupport.waitFor(10) { scheduleCalls() > before }

            TestSupport.waitFor(30) { shown.any { it.id == 1 || it.id == 2 } }
            // A replacing changeLayout must show layout 3 as an override, and revertToSchedule
            // must bring back a non-override item other than 3.
            xmr.send(settings.hardwareKey, """{"action":"changeLayout","layoutId":3,"duration":0,"changeMode":"replace"}""")
            TestSupport.waitFor(5) { shown.last().let { it.id == 3 && it.override } }
            xmr.send(settings.hardwareKey, """{"action":"revertToSchedule"}""")
            TestSupport.waitFor(5) { !shown.last().override && shown.last().id != 3 }
        } finally {
            service.destroy()
            xmr.close()
            cms.close()
        }
    }

    @Test
    fun expiredUnknownAndOtherChannelMessagesDoNothing() {
        val settings = TestSupport.startApp()
        settings.serverUri = "http://127.0.0.1:9"
        settings.serverKey = "key"
        settings.hardwareKey = "hardware"
        val folder = kotlin.io.path.createTempDirectory("xmr").toFile()
        val xmr = Xmr(folder)
        settings.xmrNetworkAddress = "tcp://127.0.0.1:${xmr.port}"
        // The key supplies both the channel and the public key written into two display files.
        // "hardware" uses this subscriber's channel, while "other" uses a channel it does not
        // listen on.
        val key = HardwareKey(RuntimeEnvironment.getApplication())
        File(folder, "displays").mkdirs()
        for ((name, channel) in listOf("hardware" to key.channelId, "other" to "another-channel"))
            File(folder, "displays/$name.properties").writeText("xmrChannel=$channel\nxmrPubKey=${key.getXmrPublicKey()}\n")
        val received = CopyOnWriteArrayList<String>()
        val subscriber = XmrSubscriber(key)
        subscriber.setOnActionListener(object : XmrSubscriber.OnActionListener {
            // Records triggerCode for webhook actions and actionName for everything else, so the
            // list shows both which actions passed and that the non-ASCII code arrived intact.
            override fun onAction(action: PlayerActionInterface) { received.add((action as? TriggerWebhookAction)?.triggerCode ?: action.actionName) }
        })
        // run blocks, so it gets its own thread, which is stopped and joined in finally.
        val running = thread { subscriber.run() }
        try {
            TestSupport.waitFor { ClientInfo.instance.xmrSubscriberStatus.startsWith("Connected (") }
            // Five messages go out: one expired (a 2020 createdDt with a 60-second ttl), one with
            // an unknown action, one on the other channel, and two valid ones. Only the last two
            // may arrive, in that order.
            xmr.send("hardware", """{"action":"changeLayout","layoutId":3,"createdDt":"2020-01-01T00:00:00","ttl":60}""")
            xmr.send("hardware", """{"action":"noSuchAction"}""")
            xmr.send("other", """{"action":"revertToSchedule"}""")
            xmr.send("hardware", """{"action":"collectNow"}""")
            xmr.send("hardware", """{"action":"triggerWebhook","triggerCode":"café"}""")
            TestSupport.waitFor(5) { received.size > 1 }
            assertEquals(listOf("collectNow", "café"), received)
        } finally {
            subscriber.stop()
            running.join(5000)
            xmr.close()
            folder.deleteRecursively()
        }
    }
}
