/*
 * Covers registering from SetupActivity and waiting on WelcomeActivity against TestSupport.Cms.
 * setUp starts the app and a fresh Cms for each test, and tearDown closes it. setup() fills the
 * three Setup fields and started() waits for the next activity the screen launches. The tests
 * check where each outcome leads, the register code stored, the field errors, and that going back
 * to Setup clears the registration only after confirming.
 */
package com.solvenor.digitalsignageplayer.ui

import android.content.Intent
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

/** Jobs 2 and 3: register from Setup, and await authorization on Welcome, against the CMS stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private lateinit var settings: ApplicationSettings
    private lateinit var cms: TestSupport.Cms

    @Before
    fun setUp() {
        settings = TestSupport.startApp()
        cms = TestSupport.Cms()
    }

    @After
    fun tearDown() = cms.close()

    /**
     * Fills the URL, key and display name fields; the test then presses Connect.
     */
    private fun setup(key: String, url: String = cms.url, name: String = "Lobby"): SetupActivity {
        val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.etCmsUrl).text = url
        activity.findViewById<TextView>(R.id.etCmsKey).text = key
        activity.findViewById<TextView>(R.id.etDisplayName).text = name
        return activity
    }

    /**
     * Waits until the activity has launched another and returns that intent.
     */
    private fun started(activity: android.app.Activity): Intent {
        var intent: Intent? = null
        TestSupport.waitFor { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun authorizedDisplayAppliesItsSettingsAndPlays() {
        val activity = setup("signage-test-key")
        // Authorized before Connect, so the register answer is READY and the display's settings
        // are written to config.xml.
        cms.authorize(settings.hardwareKey)
        activity.findViewById<TextView>(R.id.btnConnect).performClick()
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
        assertEquals("READY", settings.registerCode)
        assertTrue(File(settings.libraryPath, "config.xml").readText().contains("<collectInterval>60</collectInterval>"))
    }

    @Test
    fun unauthorizedDisplayWaitsOnWelcome() {
        val activity = setup("signage-test-key")
        activity.findViewById<TextView>(R.id.btnConnect).performClick()
        // Without authorization, the register leaves code ADDED and moves to Welcome.
        assertEquals(WelcomeActivity::class.java.name, started(activity).component!!.className)
        assertEquals("ADDED", settings.registerCode)
    }

    @Test
    fun emptyFieldsAndWrongKeyShowErrors() {
        // Errors appear in order: empty key on its layout, then empty URL and empty name on their
        // fields, then a key the server rejects.
        val activity = setup("")
        val connect = activity.findViewById<TextView>(R.id.btnConnect)
        connect.performClick()
        assertEquals("CMS Secret Key is required", activity.findViewById<TextInputLayout>(R.id.cmsKeyLayout).error)
        activity.findViewById<TextView>(R.id.etCmsKey).text = "wrong"
        activity.findViewById<TextView>(R.id.etCmsUrl).text = ""
        connect.performClick()
        assertEquals("CMS URL is required", activity.findViewById<TextView>(R.id.etCmsUrl).error)
        activity.findViewById<TextView>(R.id.etCmsUrl).text = cms.url
        activity.findViewById<TextView>(R.id.etDisplayName).text = ""
        connect.performClick()
        assertEquals("Display Name is required", activity.findViewById<TextView>(R.id.etDisplayName).error)
        activity.findViewById<TextView>(R.id.etDisplayName).text = "Lobby"
        connect.performClick()
        // The register with the wrong key completes off the click. Connect is enabled again and
        // the key error set once the answer is in.
        TestSupport.waitFor { connect.isEnabled && activity.findViewById<TextInputLayout>(R.id.cmsKeyLayout).error != null }
        assertEquals("Server key is not valid", activity.findViewById<TextInputLayout>(R.id.cmsKeyLayout).error)
        // A rejected key must not leave the display READY.
        assertFalse(settings.registerCode == "READY")
    }

    private fun welcome(): WelcomeActivity {
        settings.serverUri = cms.url
        settings.serverKey = "signage-test-key"
        // WAITING with a polling interval of 1, so Welcome asks the Cms again soon after
        // authorization.
        settings.registerCode = "WAITING"
        settings.registerPollingInterval = 1
        return Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
    }

    @Test
    fun welcomeMovesToPlayerOnceAuthorized() {
        val activity = welcome()
        // Waits until Welcome's polling has reached the Cms before authorizing.
        TestSupport.waitFor { cms.received("RegisterDisplay").isNotEmpty() || File(cms.folder, "displays").list().orEmpty().isNotEmpty() }
        cms.authorize(settings.hardwareKey)
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
        assertEquals("READY", settings.registerCode)
    }

    @Test
    fun backToSetupAsksFirstThenClearsTheRegistration() {
        val activity = welcome()
        activity.findViewById<TextView>(R.id.btnBack).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.waitFor(2) { true }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        activity.findViewById<TextView>(R.id.btnBack).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(SetupActivity::class.java.name, started(activity).component!!.className)
        assertEquals(listOf("", "", "", ""), listOf(settings.registerCode, settings.serverUri, settings.serverKey, settings.hardwareKey))
    }
}
