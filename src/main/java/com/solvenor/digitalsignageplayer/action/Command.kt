package com.solvenor.digitalsignageplayer.action

import android.content.Context
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings

/**
 * A command from the display settings: run by its code, in the form its command string takes
 * (rs232|settings|payload through Rs232Command, otherwise an allowed shell command).
 */
class Command {
    var code: String = ""
    var commandString: String = ""
    var validation: String = ""

    fun isValidationRequired(): Boolean = validation.isNotEmpty()

    /**
     * Returns whether the command ran; with a validation set, its output must equal it.
     */
    fun run(context: Context): Boolean {
        val output = if (commandString.startsWith("rs232")) {
            Rs232Command(context, this).run()
        } else {
            runShell() ?: return false
        }
        return !isValidationRequired() || output.trim() == validation.trim()
    }

    /**
     * Runs the command string in a shell only when shell commands are enabled and it is on the
     * comma-separated allow list. Returns its output, or null when refused or failed.
     */
    private fun runShell(): String? {
        val settings = ApplicationSettings.default
        val allowList = settings.shellCommandAllowList.split(",").map { it.trim() }
        if (!settings.enableShellCommands || commandString.trim() !in allowList) {
            LogMessage.error("Command", "run", "Shell command not allowed: $code")
            return null
        }
        val process = ProcessBuilder("sh", "-c", commandString).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return if (process.waitFor() == 0) output else null
    }

    companion object {
        /**
         * The command with this code in the display settings; an unknown code throws.
         */
        fun getByCode(code: String): Command =
            ApplicationSettings.default.commands?.firstOrNull { it.code == code }
                ?: throw IllegalArgumentException("Command not found: $code")
    }
}
