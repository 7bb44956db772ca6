package com.solvenor.digitalsignageplayer

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

class PlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before ApplicationSettings.init so the lateinit instance can be read from then on;
        // reading it any earlier throws.
        instance = this
        ApplicationSettings.init(instance)
        setupUncaughtExceptionHandler()
        LogMessage.info(TAG, "onCreate", "Application started")
    }

    private fun setupUncaughtExceptionHandler() {
        // Captured before it is replaced so the new handler can still delegate to it; it is null
        // when none was set.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            e.printStackTrace(printWriter)

            LogMessage.error(TAG, "UncaughtException", e.message + "\n" + writer)

            // Let the previous handler run on the main thread, then terminate the process. On the
            // main thread itself this runs at once: a crash there has ended its looper, which would
            // never run a posted block.
            val finish = Runnable {
                defaultUncaughtExceptionHandler?.uncaughtException(t, e)
                exitProcess(1)
            }
            if (t == Looper.getMainLooper().thread) finish.run() else Handler(Looper.getMainLooper()).post(finish)
         }
    }

    companion object {
        lateinit var instance: PlayerApplication
            private set

        private const val TAG: String = "PlayerApplication"
    }
}
