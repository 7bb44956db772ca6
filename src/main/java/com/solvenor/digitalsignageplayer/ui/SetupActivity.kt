package com.solvenor.digitalsignageplayer.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.HardwareKey
import com.solvenor.digitalsignageplayer.xmds.Xmds
import com.solvenor.digitalsignageplayer.xmdsAgents.RegisterAgent
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.launch

/**
 * Setup Activity - Initial setup for CMS configuration
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var hardwareKey: HardwareKey
    private val xmds = Xmds()

    // UI Views
    private lateinit var cmsKeyLayout: TextInputLayout
    private lateinit var etCmsKey: TextInputEditText
    private lateinit var btnConnect: Button
    private lateinit var etCmsUrl: TextInputEditText
    private lateinit var etDisplayName: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        hardwareKey = HardwareKey(this)

        // Initialize UI views
        cmsKeyLayout = findViewById(R.id.cmsKeyLayout)
        etCmsKey = findViewById(R.id.etCmsKey)
        btnConnect = findViewById(R.id.btnConnect)
        etCmsUrl = findViewById(R.id.etCmsUrl)
        etDisplayName = findViewById(R.id.etDisplayName)

        // Load saved values if they exist
        loadSavedSettings()

        // Setup button listeners
        btnConnect.setOnClickListener { connectToCms() }
    }

    /**
     * Load saved settings if available
     */
    private fun loadSavedSettings() {
        val settings = ApplicationSettings.getDefault()

        // Load saved display name or use default
        val savedDisplayName = settings.displayName
        if (savedDisplayName.isNotEmpty()) {
            etDisplayName.setText(savedDisplayName)
        } else {
            // With no saved name, the device model becomes the suggested display name.
            etDisplayName.setText(Build.MODEL)
        }

        // Load saved CMS URL unless it is empty or the emulator address, otherwise use the default
        val savedUrl = settings.serverUri
        // The emulator host address counts as unset, so a saved value pointing at it is replaced
        // by the public default rather than shown again.
        if (savedUrl.isNotEmpty() && savedUrl != "http://10.0.2.2:9003") {
            etCmsUrl.setText(savedUrl)
        } else {
            etCmsUrl.setText("https://signage-cms.example")
        }

        // Load saved CMS key or use default
        val savedKey = settings.serverKey
        if (savedKey.isNotEmpty()) {
            etCmsKey.setText(savedKey)
        } else {
            etCmsKey.setText("YOUR_CMS_KEY")
        }

        // The key is deliberately masked here, while the URL and name are logged as saved.
        LogMessage.audit(TAG, "loadSavedSettings", "Loaded settings - URL: ${settings.serverUri}, Key: <hidden>, Display Name: ${settings.displayName}")
        LogMessage.audit(TAG, "loadSavedSettings", "Register status: ${settings.registerCode}")
    }

    /**
     * Connect to CMS with the provided credentials
     */
    private fun connectToCms() {
        val cmsKey = etCmsKey.text.toString().trim()
        val cmsUrl = etCmsUrl.text.toString().trim()
        val displayName = etDisplayName.text.toString().trim()

        // Validate inputs
        cmsKeyLayout.error = null
        // Checks run key, URL, then name, and stop at the first empty one, so only one field shows
        // an error per attempt.
        if (cmsKey.isEmpty()) {
            cmsKeyLayout.error = "CMS Secret Key is required"
            return
        }

        if (cmsUrl.isEmpty()) {
            etCmsUrl.error = "CMS URL is required"
            return
        }

        if (displayName.isEmpty()) {
            etDisplayName.error = "Display Name is required"
            return
        }

        // Runs in lifecycleScope, so the call is cancelled if the activity is destroyed while
        // registration is in flight.
        lifecycleScope.launch {
            try {
                // Show loading state
                btnConnect.isEnabled = false
                // The button stays disabled until the outcome is known, so repeated taps cannot
                // start overlapping registrations.
                btnConnect.text = "Connecting..."

                // Save settings for later use
                val settings = ApplicationSettings.getDefault()
                settings.serverUri = cmsUrl
                settings.serverKey = cmsKey
                settings.displayName = displayName

                // Configure XMDS for the registerDisplay call
                xmds.url = settings.xiboClientXmdsXmds + "&method=registerDisplay"
                xmds.useDefaultCredentials = false
                xmds.credentials = null

                // Call registerDisplay
                LogMessage.audit(TAG, "connectToCms", "Calling registerDisplay...")
                // The key, hardware key and display name are read back from the settings written
                // just above, so those setters must run first. save() runs only
                // in the WAITING/ADDED branch.
                val response = xmds.registerDisplay(
                    settings.serverKey,
                    settings.hardwareKey,
                    settings.displayName,
                    "android",
                    settings.clientVersion,
                    settings.clientCodeVersion,
                    HardwareKey.getOperatingSystemAsJson(),
                    hardwareKey.mac,
                    hardwareKey.channelId,
                    hardwareKey.getXmrPublicKey() ?: "",
                    ""
                )

                LogMessage.audit(TAG, "connectToCms", "registerDisplay response: $response")

                // Check if the response indicates success
                val dbf = DocumentBuilderFactory.newInstance()
                // Do not resolve DTDs or entities from the server response
                runCatching { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                // Together with the doctype ban above, this keeps entity references in the server
                // response from being expanded.
                dbf.isExpandEntityReferences = false
                val db = dbf.newDocumentBuilder()
                val doc = db.parse(response.byteInputStream())
                // DOM getAttribute returns an empty string when the attribute is absent, so a
                // response without a code falls through to the else branch.
                val registerCode = doc.documentElement.getAttribute("code")
                val message = doc.documentElement.getAttribute("message")

                // Handle different registration statuses
                when (registerCode) {
                    "READY" -> {
                        // Display is already authorized - proceed directly
                        RegisterAgent.processRegisterXml(response, ::onAuthenticated)
                        Toast.makeText(this@SetupActivity, message, Toast.LENGTH_LONG).show()
                    }
                    "WAITING", "ADDED" -> {
                        // Display is waiting for authorization - go to WelcomeActivity for polling
                        // Save status and go back to WelcomeActivity for auto-check polling
                        settings.registerCode = registerCode
                        settings.save()
                        LogMessage.audit(TAG, "connectToCms", "Registration successful but waiting for authorization. RegisterCode saved as: ${settings.registerCode}")
                        LogMessage.audit(TAG, "connectToCms", "Going to WelcomeActivity for auto-polling")
                        val intent = Intent(this@SetupActivity, WelcomeActivity::class.java)
                        startActivity(intent)
                        // Finishing removes setup from the back stack, so Back from
                        // WelcomeActivity does not return here.
                        finish()
                    }
                    else -> {
                        // Display registration failed
                        cmsKeyLayout.error = message.ifEmpty { "Registration failed" }
                    }
                }

                // Reset button state
                btnConnect.isEnabled = true
                btnConnect.text = getString(R.string.connect_cms)

            } catch (e: Exception) {
                LogMessage.error(TAG, "connectToCms", "Error in connectToCms ${e.message}")
                btnConnect.isEnabled = true
                btnConnect.text = getString(R.string.connect_cms)

                cmsKeyLayout.error = e.message ?: "Unknown error occurred"
            }
        }
    }

    /**
     * Called when authentication is successful - go to main activity
     */
    internal fun onAuthenticated() {
        // This is passed as the callback to RegisterAgent.processRegisterXml for READY responses.
        // It finishes this activity so that MainActivity replaces it.
        LogMessage.audit(TAG, "onAuthenticated", "Registration successful! Starting MainActivity...")
        val intent = Intent(this@SetupActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    companion object {
        private const val TAG = "SetupActivity"
    }
}
