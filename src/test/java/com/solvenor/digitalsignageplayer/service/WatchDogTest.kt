/*
 * Checks that creating MainActivity starts WatchDogService, and that the watchdog leaves the
 * player alone while status.json is recent. Once the file's modification time is six minutes old,
 * a minute of main-looper time lets the watchdog start SplashActivity.
 */
package com.solvenor.digitalsignageplayer.service

import android.os.Looper
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.ui.MainActivity
import com.solvenor.digitalsignageplayer.ui.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 14: the player starts the watchdog, which relaunches it once status.json goes stale. */
@RunWith(RobolectricTestRunner::class)
class WatchDogTest {
    @Test
    fun staleStatusRelaunchesThePlayer() {
        val settings = TestSupport.startApp()
        // These values make the display look registered and READY, so MainActivity goes on to
        // start the watchdog.
        settings.serverUri = "http://127.0.0.1:9"
        settings.serverKey = "key"
        settings.hardwareKey = "hardware"
        settings.registerCode = "READY"
        val app = shadowOf(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MainActivity::class.java).create()
        val intent = app.nextStartedService
        assertEquals(WatchDogService::class.java.name, intent.component!!.className)

        // A recent status.json; its contents are not what matters, only its modification time.
        val status = File(settings.libraryPath, "status.json").apply { writeText("{}") }
        status.setLastModified(System.currentTimeMillis())
        Robolectric.buildService(WatchDogService::class.java, intent).create().startCommand(0, 1)
        // Running the queued main-looper work must start no activity while the status is recent.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.nextStartedActivity)

        // Backdated six minutes, so the status now counts as stale.
        status.setLastModified(System.currentTimeMillis() - Duration.ofMinutes(6).toMillis())
        // Advancing the looper clock a minute lets the watchdog's next check run and relaunch the
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(SplashActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
