package com.solvenor.digitalsignageplayer.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private val checkInterval = 200L
    private var startTime: Long = 0
    private val maxWaitTime = 10000L // 10 seconds max wait

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Elapsed time is measured from this point, once per creation, using wall-clock
        // milliseconds.
        startTime = System.currentTimeMillis()
        checkLoading()
    }

    private fun checkLoading() {
        val settings = ApplicationSettings.getDefault()
        val elapsedTime = System.currentTimeMillis() - startTime
        
        LogMessage.audit("SplashActivity", "checkLoading", "Checking loading status...")
        LogMessage.audit("SplashActivity", "checkLoading", "Settings loading: ${settings.loading}")
        LogMessage.audit("SplashActivity", "checkLoading", "Register code: '${settings.registerCode}'")
        LogMessage.audit("SplashActivity", "checkLoading", "Server URI: '${settings.serverUri}'")
        // The key itself is never written to the log, only whether it is set
        LogMessage.audit("SplashActivity", "checkLoading", "Server Key: '${if (settings.serverKey.isNotEmpty()) "***" else ""}'")
        LogMessage.audit("SplashActivity", "checkLoading", "IsReady: ${ApplicationSettings.isReady()}")
        
        // Branch order matters. While loading and under 10000 ms this polls every 200 ms, so it
        // waits for at most about 50 checks. When loading ends it routes normally. If it is still
        // loading after the limit, it falls through to SetupActivity.
        if (settings.loading && elapsedTime < maxWaitTime) {
            // Still loading, check again
            LogMessage.audit("SplashActivity", "checkLoading", "Still loading, waiting...")
            // Each check schedules exactly one follow-up on the main looper, so only one chain of
            // checks runs at a time; onDestroy removes it.
            handler.postDelayed({ checkLoading() }, checkInterval)
        } else if (!settings.loading) {
            // Loading complete, determine which activity to start
            val targetActivity = determineNextActivity()
            LogMessage.audit("SplashActivity", "checkLoading", "Loading complete, starting: ${targetActivity.simpleName}")
            startActivity(Intent(this, targetActivity))
            // Finishing keeps the splash out of the back stack, so Back never returns here.
            finish()
        } else {
            // Timeout reached, start with SetupActivity
            LogMessage.audit("SplashActivity", "checkLoading", "Loading timeout, proceeding to SetupActivity")
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    
    /**
     * MainActivity needs the server URI, the server key and the hardware key to be non-empty, and
     * isReady() to be true. WAITING or ADDED leads to WelcomeActivity. Every other case leads to
     * SetupActivity.
     */
    private fun determineNextActivity(): Class<*> {
        val settings = ApplicationSettings.getDefault()
        
        // Check that the server settings are present
        val hasRequiredSettings = settings.serverUri.isNotEmpty() && 
                                 settings.serverKey.isNotEmpty()
        
        val hasHardwareKey = settings.hardwareKey.isNotEmpty()
        
        LogMessage.audit("SplashActivity", "determineNextActivity", "Registration status check:")
        LogMessage.audit("SplashActivity", "determineNextActivity", "  - hasValidSettings: $hasRequiredSettings")
        LogMessage.audit("SplashActivity", "determineNextActivity", "  - hasHardwareKey: $hasHardwareKey")
        LogMessage.audit("SplashActivity", "determineNextActivity", "  - registerCode: '${settings.registerCode}'")
        
        return when {
            // Server settings and hardware key are present
            hasRequiredSettings && hasHardwareKey -> {
                // isReady() is checked before registerCode, so a ready device goes to MainActivity
                // whatever its code says.
                if (ApplicationSettings.isReady()) {
                    // Device is fully authorized and ready - go to MainActivity
                    LogMessage.audit("SplashActivity", "determineNextActivity", "Device is authorized, going to MainActivity")
                    MainActivity::class.java
                } else if (settings.registerCode == "WAITING" || settings.registerCode == "ADDED") {
                    // Device is registered but waiting for authorization - go to WelcomeActivity
                    LogMessage.audit("SplashActivity", "determineNextActivity", "Device registered but waiting authorization, going to WelcomeActivity")
                    WelcomeActivity::class.java
                } else {
                    // Any other state - go to SetupActivity
                    LogMessage.audit("SplashActivity", "determineNextActivity", "Unknown registration state '${settings.registerCode}', going to SetupActivity")
                    SetupActivity::class.java
                }
            }
            else -> {
                // Basic settings are missing - go to SetupActivity
                LogMessage.audit("SplashActivity", "determineNextActivity", "Missing basic settings, going to SetupActivity")
                SetupActivity::class.java
            }
        }
    }
}
