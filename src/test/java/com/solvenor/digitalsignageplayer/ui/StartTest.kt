package com.solvenor.digitalsignageplayer.ui

import android.os.Looper
import com.solvenor.digitalsignageplayer.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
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
            TestSupport.startApp()
            assertEquals(target.name, splashTarget())
        }
    }
}
