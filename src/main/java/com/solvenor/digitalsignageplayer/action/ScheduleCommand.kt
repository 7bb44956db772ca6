/*
 * A command scheduled for a date under a code. run looks the command up by that code and executes
 * it. It then reports through the Xmds notifyStatus call whether the command succeeded.
 */
package com.solvenor.digitalsignageplayer.action

import android.content.Context
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.xmds.Xmds
import kotlinx.coroutines.runBlocking
import java.util.Date

class ScheduleCommand(
    var date: Date,
    var code: String,
    var command: Command? = null,
    var scheduleId: Int
) {
    var hasRun: Boolean = false

    @Throws(InterruptedException::class)
    fun run(context: Context) {
        var success = false
        val xmds = Xmds().apply { url = "${ApplicationSettings.default.xiboClientXmdsXmds}&method=notifyStatus" }
        try {
            // Each run overwrites the command field with a fresh lookup, and an unknown code or a
            // thrown exception leaves success false.
            command = Command.getByCode(code)
            if (command != null) {
                success = command!!.run(context)
            }
        } catch (ex: Exception) {
            LogMessage.error("ScheduleCommand", "Run", "Cannot start Run Command: ${ex.message}")
        }

        // Notify success status
        runBlocking {
            // Blocks the calling thread until the status has been sent, so a result is reported
            // even when the command failed or was not found.
            xmds.notifyStatus(
                ApplicationSettings.default.serverKey,
                ApplicationSettings.default.hardwareKey,
                "{\"lastCommandSuccess\":$success}"
            )
        }
    }
}
