/*
 * Plays schedules end to end under Robolectric. The first test fills the library with the Cms
 * example schedule, its layouts and image, as if already downloaded. It then checks scaling, an
 * overlay, de-duplicated overlay scheduling and the order 1, 2, 1. The second test serves one
 * layout with a missing background, a stale cycle sequence, a local video with audio and an HTML
 * text widget, and checks that each still plays. Three helpers walk the view tree to find Layout,
 * ImageView and other views.
 */
package com.solvenor.digitalsignageplayer.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.rendering.Layout
import com.solvenor.digitalsignageplayer.rendering.Video
import com.solvenor.digitalsignageplayer.rendering.WebCef
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 6: the player plays the stand-in's schedule, its layouts in turn, from files in its library. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @Test
    fun scheduledLayoutsPlayInTurn() {
        val settings = TestSupport.startApp()
        // A port free when chosen, for the player's embedded server.
        val port = ServerSocket(0).use { it.localPort }
        // An HTML resource whose DURATION comment gives it 2 seconds; it must end up in the
        // library as 21.htm.
        val html = "<html><head><!-- DURATION=2 --></head><body>Hello</body></html>"
        TestSupport.Cms(mapOf("settings.properties" to "collectInterval=60\nembeddedServerPort=$port\n", "resources/21.html" to html)).use { cms ->
            cms.register(settings)
            settings.embeddedServerPort = port
            // The stand-in's example with a shorter image widget and layout 3 as an overlay, in the
            // library as downloads leave it
            val overlay = """<overlays><overlay file="3" scheduleid="3" fromdt="2000-01-01 00:00:00" todt="2099-12-31 23:59:59"/></overlays>"""
            // Adds layout 3 as an overlay just before the closing schedule tag.
            File(cms.folder, "schedule.xml").apply { writeText(readText().trim().replace("</schedule>", "$overlay</schedule>")) }
            // Cuts the image widget's 10 s duration to 2, so layout 1 ends soon.
            File(cms.folder, "layouts/1.xlf").apply { writeText(readText().replace("duration=\"10\"", "duration=\"2\"")) }
            File(cms.folder, "schedule.xml").copyTo(File(settings.scheduleLocation), true)
            // Every layout file and media/10.png is copied into the library and entered in
            // CacheManager with its MD5, so nothing waits on a download.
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
                // The single layout must be scaled to the container's width.
                assertEquals(content.width, layouts(content).single().width)
                TestSupport.waitFor(10) { layouts(overlays).flatMap(::images).any { it.drawable != null } }
                // The overlay taken off, then scheduled twice before its layout is prepared, shows once
                val overlay = layouts(overlays).single().scheduleItem!!
                // Clearing the overlays and then scheduling the same overlay twice must still
                // leave one overlay layout.
                activity.manageOverlays(emptyList())
                repeat(2) { activity.manageOverlays(listOf(overlay)) }
                val played = mutableListOf<Int>()
                // Records each change of the current layout id, skipping 0 and repeats, until
                // three plays are seen.
                TestSupport.waitFor(40) {
                    ClientInfo.instance.currentLayoutId.let { if (it != 0 && played.lastOrNull() != it) played.add(it) }
                    played.size >= 3
                }
                assertEquals(listOf(1, 2, 1), played)
                // The HTML resource was fetched and stored as 21.htm.
                assertTrue(File(settings.libraryPath, "21.htm").readText().contains("Hello"))
                assertEquals(1, layouts(overlays).size)
            } finally {
                // In finally, so the activity and service are torn down even if an assert fails.
                activity.finish()
                service.destroy()
            }
        }
    }

    /**
     * Native graphics mode lets the image in 10.png decode into a real drawable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a device does
    fun aLayoutPlaysItsWidgetsDespiteAMissingBackgroundAndAStaleCycleSequence() {
        val settings = TestSupport.startApp()
        // Cycle group 5 last showed its fourth widget, when it had more
        ClientInfo.instance.setWidgetGroupSequence("5", 3)
        // Widgets 11 and 12 share parent widget 5, so they form the cycle group whose stored
        // sequence is stale.
        val cycle = "type=\"spacer\" duration=\"600\" cyclePlayback=\"1\" parentWidgetId=\"5\" playCount=\"2\""
        // missing.png is not in the library. The local video's uri points at the image file
        // 10.png, with showFullScreen set and an audio child at volume 30.
        val layout = """<layout id="1" width="320" height="470" background="missing.png">
            <region id="1" width="160" height="235" left="0" top="0"><media id="11" $cycle/><media id="12" $cycle/></region>
            <region id="2" width="160" height="235" left="160" top="0"><media id="13" type="localvideo" duration="0">
              <options><uri>file://${settings.libraryPath}/10.png</uri><showFullScreen>1</showFullScreen></options>
              <audio><uri volume="30">10.png</uri></audio></media></region>
            <region id="3" width="320" height="235" left="0" top="235"><media id="21" type="text" render="html" duration="600"/></region></layout>"""
        TestSupport.Cms(mapOf("layouts/1.xlf" to layout)).use { cms ->
            TestSupport.Player(cms, settings).use { player ->
                TestSupport.waitFor(40) { ClientInfo.instance.currentLayoutId != 0 }
                assertEquals(1, ClientInfo.instance.currentLayoutId)
                val shown = layouts(player.activity.findViewById(R.id.content_container)).single()
                // The local video is found and fills the layout; its audio has its own volume
                val video = views(shown).filterIsInstance<Video>().single { it.options.type == "localvideo" }
                // With showFullScreen, the video's parent must grow to the layout's width.
                TestSupport.waitFor { (video.parent as View).width == shown.width }
                assertFalse(video.isFailedToPlay)
                // The audio volume comes through as the string "30" in its options dictionary.
                assertEquals("30", video.options.audio.single().options.dictionary["volume"])
                // An image of the web page that fails to load leaves the widget its duration
                val web = views(shown).filterIsInstance<WebCef>().single()
                val webView = views(web).filterIsInstance<WebView>().single()
                // A request for a sub-resource, not the main frame, on local port 1, reporting the
                // error of an image on the page.
                val image = object : WebResourceRequest {
                    override fun getUrl() = Uri.parse("http://127.0.0.1:1/image.png")
                    override fun isForMainFrame() = false
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                val duration = web.duration
                // The error is passed with a null WebResourceError.
                webView.webViewClient.onReceivedError(webView, image, null)
                // The widget's duration must not change after the image error.
                assertEquals(duration, web.duration)
            }
        }
    }

    /**
     * Depth-first list of a view and all its descendants, the view itself first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only the container's direct children that are Layout views.
     */
    private fun layouts(container: ViewGroup) = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<Layout>()

    /**
     * Every ImageView in the subtree, found by recursion through view groups.
     */
    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }
}
