/*
 * Checks where SplashActivity sends the app on start. A fresh install goes to setup. A saved
 * registration goes to the main or the welcome screen, depending on its register code. A splash
 * that is recreated while settings still load starts its next screen only once. The last test
 * checks that the crash handler set up by the application's onCreate hands a main-thread crash
 * straight to the handler that was set before it.
 */
package com.solvenor.digitalsignageplayer.ui

import android.os.Looper
import com.solvenor.digitalsignageplayer.TestSupport
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs the splash through setup and idles the main looper so posted work completes, then
     * returns the class of the activity it started; the !! fails the test when it started none.
     */
    private fun splashTarget(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun freshInstallRoutesFromSplashToSetup() {
        TestSupport.startApp()
        assertEquals(SetupActivity::class.java.name, splashTarget())
    }

    @Test
    fun savedRegistrationRoutesARestart() {
        for ((code, target) in listOf("READY" to MainActivity::class.java, "WAITING" to WelcomeActivity::class.java)) {
            val settings = TestSupport.startApp()
            settings.serverUri = "http://127.0.0.1:9"
            settings.serverKey = "key"
            settings.hardwareKey = "hardware"
            settings.registerCode = code
            settings.save()
            // The second startApp follows the save, so the splash routes over the registration
            // just saved.
            TestSupport.startApp()
            assertEquals(target.name, splashTarget())
        }
    }

    @Test
    fun splashRecreatedWhileSettingsLoadStartsTheNextScreenOnce() {
        val settings = TestSupport.startApp()
        // Sets the private loading flag by reflection, so the splash is created and recreated
        // while settings count as loading; clearing it and idling for a second lets the pending
        // start run.
        val loading = settings.javaClass.getDeclaredField("loading").apply { isAccessible = true }
        loading.set(settings, true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
        loading.set(settings, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(SetupActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        // nextStartedActivity removes the intent it returns, so null here means the recreated
        // splash started no second screen.
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun mainThreadCrashReachesThePreviousHandlerAtOnce() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handled: Throwable? = null
        // A previous handler that throws, so the process is not ended
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handled = e; throw IllegalStateException() }
        try {
            RuntimeEnvironment.getApplication().onCreate()
            val crash = RuntimeException("crash")
            // runCatching swallows the exception the previous handler throws, and the assertion
            // runs right after, so the crash must have been passed on during this call.
            runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, crash) }
            assertSame(crash, handled)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
