/*
 * Starts the watchdog service at most once per check, passing it the configured library path and
 * the app's package name as intent extras. start first looks for the service's class name among
 * running services and only sends a start intent when no match exists. On Android O and later it
 * uses a foreground start. Any exception thrown along the way is caught and logged, so callers
 * never receive it.
 */
package com.solvenor.digitalsignageplayer.control

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.service.WatchDogService

class WatchDogManager {
    companion object {
        private const val TAG = "WatchDogManager"
        
        /**
         * Start the watchdog service
         */
        @JvmStatic
        fun start(context: Context) {
            try {
                val appSettings = ApplicationSettings.getDefault()
                val libraryPath = appSettings.libraryPath
                val packageName = context.packageName
                val watchdogClassName = WatchDogService::class.java.name

                // Skipping an already running service avoids a duplicate start intent.
                if (!isServiceRunning(context, watchdogClassName)) {
                    Log.d(TAG, "Starting watchdog service")
                    
                    val intent = Intent(context, WatchDogService::class.java).apply {
                        putExtra("libraryPath", libraryPath)
                        putExtra("packageName", packageName)
                    }
                    
                    // From API 26, a service started from the background must use
                    // startForegroundService and then call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }

                    LogMessage.info(TAG, "Start", "Watchdog service started successfully")
                } else {
                    Log.d(TAG, "Watchdog service already running")
                }
            } catch (e: Exception) {
                LogMessage.error(TAG, "Start", "Unable to start watchdog service: ${e.message}")
            }
        }

        private fun isServiceRunning(context: Context, serviceName: String): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE asks for every entry. Each entry is compared against
            // WatchDogService's fully qualified class name.
            return manager.getRunningServices(Integer.MAX_VALUE)
                .any { it.service.className == serviceName }
        }
    }
}
