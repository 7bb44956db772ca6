package com.solvenor.digitalsignageplayer.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.rendering.Layout
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the player plays the stand-in's schedule, its layouts in turn, from files in its library. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @Test
    fun scheduledLayoutsPlayInTurn() {
        val settings = TestSupport.startApp()
        val port = ServerSocket(0).use { it.localPort }
        val html = "<html><head><!-- DURATION=2 --></head><body>Hello</body></html>"
        TestSupport.Cms(mapOf("settings.properties" to "collectInterval=60\nembeddedServerPort=$port\n", "resources/21.html" to html)).use { cms ->
            cms.register(settings)
            settings.embeddedServerPort = port
            // The stand-in's example with a shorter image widget and layout 3 as an overlay, in the
            // library as downloads leave it
            val overlay = """<overlays><overlay file="3" scheduleid="3" fromdt="2000-01-01 00:00:00" todt="2099-12-31 23:59:59"/></overlays>"""
            File(cms.folder, "schedule.xml").apply { writeText(readText().trim().replace("</schedule>", "$overlay</schedule>")) }
            File(cms.folder, "layouts/1.xlf").apply { writeText(readText().replace("duration=\"10\"", "duration=\"2\"")) }
            File(cms.folder, "schedule.xml").copyTo(File(settings.scheduleLocation), true)
            for (file in File(cms.folder, "layouts").listFiles()!! + File(cms.folder, "media/10.png")) {
                file.copyTo(File(settings.libraryPath, file.name), true)
                CacheManager.instance.add(file.name, CacheManager.instance.getMD5(file.name))
            }

            val (main, service) = TestSupport.startPlayer()
            val activity = main.get()
            val content = activity.findViewById<FrameLayout>(R.id.content_container)
            val overlays = activity.findViewById<FrameLayout>(R.id.overlay_container)
            try {
                // Layout 1 fills the screen, scaled to it, and shows its image; the overlay shows its own
                TestSupport.waitFor(30) { layouts(content).flatMap(::images).any { it.drawable != null } }
                assertEquals(content.width, layouts(content).single().width)
                TestSupport.waitFor(10) { layouts(overlays).flatMap(::images).any { it.drawable != null } }
                // The overlay taken off, then scheduled twice before its layout is prepared, shows once
                val overlay = layouts(overlays).single().scheduleItem!!
                activity.manageOverlays(emptyList())
                repeat(2) { activity.manageOverlays(listOf(overlay)) }
                val played = mutableListOf<Int>()
                TestSupport.waitFor(40) {
                    ClientInfo.instance.currentLayoutId.let { if (it != 0 && played.lastOrNull() != it) played.add(it) }
                    played.size >= 3
                }
                assertEquals(listOf(1, 2, 1), played)
                assertTrue(File(settings.libraryPath, "21.htm").readText().contains("Hello"))
                assertEquals(1, layouts(overlays).size)
            } finally {
                activity.finish()
                service.destroy()
            }
        }
    }

    private fun layouts(container: ViewGroup) = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<Layout>()

    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }
}
