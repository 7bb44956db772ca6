/*
 * Runs the ad exchange from stubs/adspace as a separate process and points the JVM's HTTPS proxy
 * and trust store at it, so the player's exchange calls reach it. The first test plays an ad
 * inside a full player with adspace enabled in the CMS settings. The other two call
 * ExchangeManager.getAd directly and check its refusals, its caching and the errors it reports
 * back to the exchange.
 */
package com.solvenor.digitalsignageplayer.adspace

import android.widget.FrameLayout
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.rendering.Layout
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 15: ads from the exchange (its stand-in, stubs/adspace) play in adspace-exchange slots. */
@RunWith(RobolectricTestRunner::class)
class AdspaceTest {
    /** The exchange stand-in over a copy of its example folder; the JVM's https proxy and trust store point at it. */
    private class Adspace(files: Map<String, String>) : Closeable {
        val folder: File = Files.createTempDirectory("adspace").toFile()
        private val port = ServerSocket(0).use { it.localPort }
        /**
         * These are JVM-wide system properties, so every HTTPS connection in this JVM goes through
         * the exchange process until close clears them.
         */
        private val properties = mapOf("https.proxyHost" to "127.0.0.1", "https.proxyPort" to "$port",
            "javax.net.ssl.trustStore" to "$folder/truststore.p12", "javax.net.ssl.trustStorePassword" to "adspace")
        private val process: Process

        init {
            File("stubs/adspace/example").copyRecursively(folder)
            files.forEach { (name, text) -> File(folder, name).writeText(text) }
            val java = File(System.getProperty("java.home"), "bin/java").path
            process = ProcessBuilder(java, "stubs/adspace/Adspace.java", "$port", folder.path)
                .redirectErrorStream(true).redirectOutput(File(folder, "adspace.log")).start()
            // Each poll also checks that the process is still alive, so a crash fails at once
            // instead of after 90 seconds.
            TestSupport.waitFor(90) { check(process.isAlive) { "Ad exchange stand-in did not start" }; runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            // The properties are set only once the process accepts connections.
            properties.forEach(System::setProperty)
        }

        /** The requests it recorded of this kind, e.g. "request" or "impression-lobby.jpg". */
        fun received(kind: String) = File(folder, "received").listFiles().orEmpty().filter { it.name.contains("-$kind") }.map { it.readText() }

        /** "CREATIVE CODE" of each error reported to it, sorted. */
        fun errors() = received("error-").map { it.substringAfter("/error/").substringBefore("?") + " " + it.substringAfter("code=").trim() }.sorted()

        /**
         * The properties are cleared before the process stops, so later connections do not go to a
         * closed proxy.
         */
        override fun close() {
            properties.keys.forEach(System::clearProperty)
            process.destroy()
            folder.deleteRecursively()
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    fun adPlaysFullScreenInItsSlotAndCountsItsImpression() {
        // One port is written into both the CMS settings and the local settings, so the player's
        // local server address agrees with what the CMS sends.
        val port = ServerSocket(0).use { it.localPort }
        val cmsSettings = File("stubs/cms/example/settings.properties").readText() + "isAdspaceEnabled=true\nembeddedServerPort=$port\n"
        Adspace(mapOf("settings.properties" to "shareOfVoice=3600\naverageAdDuration=10\nadsPerRequest=3\n")).use { ads ->
            TestSupport.Cms(mapOf("settings.properties" to cmsSettings)).use { cms ->
                val settings = TestSupport.startApp()
                // register leaves embeddedServerPort untouched, so the port is set after it.
                cms.register(settings)
                settings.embeddedServerPort = port
                val (activity, service) = TestSupport.startPlayer()
                try {
                    val container = activity.get().findViewById<FrameLayout>(R.id.content_container)
                    // Finds the first Layout among the container's children, or null while none is
                    // showing.
                    fun playing() = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<Layout>().firstOrNull()
                    // The wait ends only when the layout on screen is playing an adspace-exchange
                    // schedule item.
                    TestSupport.waitFor(150) { playing()?.scheduleItem?.isAdspaceExchange == true }
                    // The qualifiers give a 960dp by 540dp screen at mdpi, which is 960 by 540
                    // pixels, so the ad layout must fill the whole screen.
                    assertEquals(listOf(960, 540), playing()!!.layoutParams.let { listOf(it.width, it.height) })
                    // The exchange must have recorded a request, and the creative from lobby.jpg
                    // must be in the library as axe_lobby.
                    assertTrue(ads.received("request").isNotEmpty() && File(settings.libraryPath, "axe_lobby").exists())
                    TestSupport.waitFor(30) { ads.received("impression-lobby.jpg").isNotEmpty() }
                    // Only poster.png is reported, with code 203.
                    assertEquals(listOf("poster.png 203"), ads.errors())
                } finally {
                    activity.pause().stop().destroy()
                    service.destroy()
                }
            }
        }
    }

    @Test
    fun getAdReportsAndDropsWhatCannotPlayHere() {
        // Gives zone.jpg a 1920x1080 size and a polygon geofence; the player is outside it, as the
        // "Outside geofence" refusal below confirms.
        val outside = "width=1920\nheight=1080\nextension.geoFence={\"type\":\"Polygon\",\"coordinates\":[[[0,0],[0,1],[1,1],[0,0]]]}\n"
        val files = mapOf("settings.properties" to "adsPerRequest=5\n", "creatives/note.txt" to "text",
            "creatives/zone.jpg" to "", "creatives/zone.jpg.properties" to outside)
        Adspace(files).use { ads ->
            TestSupport.startApp().hardwareKey = "hardware"
            // configure runs before any getAd call.
            val exchange = ExchangeManager().apply { configure() }
            // Returns the refusal's message, which may be null.
            fun refusal() = assertThrows(AdspaceNoAdException::class.java) { exchange.getAd(1920.0, 1080.0) }.message
            // Creatives in name order: lobby.jpg (16:9), note.txt, poster.png (4:3), zone.jpg (geofenced), lobby.jpg
            assertEquals(listOf("Creative pending download", "Type not recognised", "Dimensions invalid", "Outside geofence"), List(4) { refusal() })
            // lobby.jpg was refused first only because its download had just started; once
            // axe_lobby is valid, the next call returns it as an image.
            TestSupport.waitFor { CacheManager.instance.isValidPath("axe_lobby") }
            assertEquals("image", exchange.getAd(1920.0, 1080.0).xiboType)
            // A sixth call is refused with a null message.
            assertEquals(null, refusal())
            // The errors are reported asynchronously, so the test waits for all three before
            // comparing them; lobby.jpg is never among them.
            TestSupport.waitFor { ads.errors().size == 3 }
            assertEquals(listOf("note.txt 200", "poster.png 203", "zone.jpg 408"), ads.errors())
        }
    }

    @Test
    fun creativeAnsweredWithAnErrorIsNotCached() {
        Adspace(mapOf("settings.properties" to "adsPerRequest=1\n")).use { ads ->
            TestSupport.startApp().hardwareKey = "hardware"
            val exchange = ExchangeManager().apply { configure() }
            // The creative is deleted after configure, so its download is answered with an error.
            File(ads.folder, "creatives/lobby.jpg").delete()
            assertEquals("Creative pending download", assertThrows(AdspaceNoAdException::class.java) { exchange.getAd(1920.0, 1080.0) }.message)
            // An empty creativesDownloading set means the download attempt has finished, so the
            // library check that follows is not racing it.
            TestSupport.waitFor { exchange.creativesDownloading.isEmpty() }
            assertFalse(CacheManager.instance.isValidPath("axe_lobby"))
        }
    }
}
