/*
 * Keeps a target app alive as a foreground service: once a minute it checks how recently a
 * status.json file in a given directory was modified, and relaunches a given package when that
 * file is stale or has vanished. onCreate sets up the notification channel and enters the
 * foreground. onStartCommand stores the package and directory from intent extras and (re)starts a
 * self-rescheduling Runnable on the main-thread Handler. Each tick runs checkApplicationStatus,
 * which may call restartApplication. lastStatusUpdate carries state between ticks.
 */
package com.solvenor.digitalsignageplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.ui.MainActivity
import java.io.File

class WatchDogService : Service() {

    /**
     * Checks are posted to the main looper, the same thread that runs the service lifecycle
     * callbacks that set the fields below.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Modification time of the last fresh status file. It stays 0 until one is seen, which decides
     * whether a missing file triggers a restart.
     */
    private var lastStatusUpdate: Long = 0
    private var targetPackage: String? = null
    private var libraryPath: String? = null

    companion object {
        private const val CHANNEL_ID = "watchdog_channel"
        private const val NOTIFICATION_ID = 1001
        /**
         * Interval between checks only; the staleness limit of five minutes is applied separately
         * in checkApplicationStatus.
         */
        private const val CHECK_INTERVAL = 60000L // 1 minute
        private const val TAG = "WatchDogService"
    }

    /**
     * Reschedules itself after each check, so it runs until its callbacks are removed. Exceptions
     * are caught inside the check, so a failing check does not stop the loop.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            checkApplicationStatus()
            handler.postDelayed(this, CHECK_INTERVAL)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // On API 26+ the channel must exist before this notification is posted, hence the order.
        startForeground(NOTIFICATION_ID, createNotification())
        Log.d(TAG, "Watchdog service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras overwrite earlier values with null. A null intent leaves the fields
        // unchanged, and on a freshly created instance they are null, so checks and restarts
        // return early.
        intent?.let {
            targetPackage = it.getStringExtra("packageName")
            libraryPath = it.getStringExtra("libraryPath")
            Log.d(TAG, "Starting watchdog for package: $targetPackage")
        }

        // Keep a single check loop even when the service is started repeatedly
        handler.removeCallbacks(watchdogRunnable)
        handler.post(watchdogRunnable)
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        handler.removeCallbacks(watchdogRunnable)
        super.onDestroy()
        Log.d(TAG, "Watchdog service destroyed")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Watchdog Service"
            val descriptionText = "Monitors the application health"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(false)
            }

            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE satisfies the mutability flag required from Android 12. Tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Watchdog Service")
            .setContentText("Monitoring application health")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    /**
     * Example: a file modified 400 s ago gives 400000 > 300000, so a restart is logged as outdated
     * by 400 seconds. lastStatusUpdate is not changed then, so the restart repeats each minute
     * while the file stays stale.
     */
    private fun checkApplicationStatus() {
        try {
            // Without a directory no check is made.
            val path = libraryPath ?: return
            val statusFile = File(path, "status.json")

            if (statusFile.exists()) {
                val lastModified = statusFile.lastModified()
                val currentTime = System.currentTimeMillis()

                // If status file hasn't been updated in the last 5 minutes, consider the app dead
                if (currentTime - lastModified > 5 * 60 * 1000) {
                    LogMessage.audit(TAG, "CheckApplicationStatus", "Status file outdated by ${(currentTime - lastModified)/1000} seconds, restarting app")
                    restartApplication()
                } else {
                    lastStatusUpdate = lastModified
                }
            } else {
                LogMessage.audit(TAG, "CheckApplicationStatus", "Status file not found")
                // Restarts only if a fresh file was seen earlier. Before that, a missing file is
                // just logged every minute.
                if (lastStatusUpdate > 0) {
                    restartApplication()
                }
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "CheckApplicationStatus", "Error checking application status: ${e.message}")
        }
    }

    private fun restartApplication() {
        // No restart is attempted without a target package.
        val targetPackage = this.targetPackage ?: return
        try {
            LogMessage.audit(TAG, "RestartApplication", "Attempting to restart application")

            // Returns null when the package has no launcher activity, and then nothing is started.
            val launchIntent = packageManager.getLaunchIntentForPackage(targetPackage)
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK
                // replaces any existing task of the app.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(launchIntent)
                LogMessage.info(TAG, "RestartApplication", "Application restart triggered")
            }
        } catch (e: Exception) {
            LogMessage.error(TAG, "RestartApplication", "Failed to restart application: ${e.message}")
        }
    }
}
