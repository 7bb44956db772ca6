/*
 * Starts the app and a local CMS serving screenshot settings (interval 1, size 240), registers
 * with it, and then starts the player's activity and service. The test polls the CMS for the first
 * SubmitScreenShot body that decodes as a bitmap. It shuts the player down even if the wait fails,
 * then compares the image size with the decor view's proportions.
 */
package com.solvenor.digitalsignageplayer.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.solvenor.digitalsignageplayer.TestSupport
import java.net.ServerSocket
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 13: the screenshot the settings request every minute is taken from the screen and sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenShotTest {
    @Test
    fun requestedScreenshotReachesTheCms() {
        val settings = TestSupport.startApp()
        // Binding port 0 picks a free port, which is released at once so the player can bind it;
        // the same number goes into both the served and the local settings.
        val port = ServerSocket(0).use { it.localPort }
        TestSupport.Cms(mapOf("settings.properties" to "collectInterval=60\nscreenShotRequestInterval=1\nscreenShotSize=240\nembeddedServerPort=$port\n")).use { cms ->
            cms.register(settings)
            settings.embeddedServerPort = port
            val (main, service) = TestSupport.startPlayer()
            val activity = main.get()
            var image: Bitmap? = null
            try {
                TestSupport.waitFor(90) {
                    // Stays null while nothing has been sent or the bytes do not decode, which
                    // keeps waitFor polling.
                    image = cms.received("SubmitScreenShot").firstOrNull()?.readBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    image != null
                }
            } finally {
                activity.finish()
                service.destroy()
            }
            // The whole screen, its longer side scaled to screenShotSize.
            val screen = activity.window.decorView
            // Worked example: a 480 by 800 decor view expects 240 * 480 / 800 = 144 by 240; the
            // expected height is always 240.
            assertEquals(listOf((240.0 * screen.width / screen.height).roundToInt(), 240), listOf(image!!.width, image!!.height))
        }
    }
}
