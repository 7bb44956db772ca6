/*
 * Exercises Command along three paths: a command placed in the CMS schedule and run by a full
 * Player, direct run calls checked against the shell allow list and the validation text, and an
 * RS-232 command with no serial device present. Each test first calls TestSupport.startApp so
 * settings and singletons start as at app launch. The tests then change settings directly or
 * through the CMS files.
 */
package com.solvenor.digitalsignageplayer.action

import com.solvenor.digitalsignageplayer.TestSupport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job 10: commands from the display settings, run by the schedule, by actions and by code. */
@RunWith(RobolectricTestRunner::class)
class CommandTest {
    @Test
    fun scheduledCommandRunsAtItsDateAndReportsItsResult() {
        val settings = TestSupport.startApp()
        // The due time is 25 seconds ahead, in the format the schedule's command element carries.
        // That leaves the player time to register, collect the schedule and queue the command
        // before it falls due, and the 60-second wait below still covers the run.
        val due = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() + 25_000))
        val example = File("stubs/cms/example")
        // The example settings are extended to turn shell commands on, allow "echo ok", and define
        // a display command with code check validated against ok. The schedule gets that command
        // inserted just before its closing tag.
        TestSupport.Cms(mapOf(
            "settings.properties" to File(example, "settings.properties").readText() +
                "enableShellCommands=true\nshellCommandAllowList=echo ok\ncommand.check=echo ok\ncommand.check.validation=ok\n",
            "schedule.xml" to File(example, "schedule.xml").readText()
                .replace("</schedule>", "<command code=\"check\" date=\"$due\" scheduleid=\"9\"/></schedule>"))).use { cms ->
            TestSupport.Player(cms, settings).use {
                // Passes only when a NotifyStatus body recorded under received/ is exactly this
                // JSON; a report with any other field in it does not count.
                TestSupport.waitFor(60) { cms.received("NotifyStatus").any { it.readText() == "{\"lastCommandSuccess\":true}" } }
            }
        }
    }

    /**
     * Validation defaults to empty, which is how the unvalidated runs below are built.
     */
    private fun command(commandString: String, validation: String = "") = Command().also {
        it.commandString = commandString
        it.validation = validation
    }

    @Test
    fun shellCommandsRunOnlyWhenAllowedAndOutputMustValidate() {
        val settings = TestSupport.startApp()
        val context = RuntimeEnvironment.getApplication()
        // The allow list is set while shell commands are still off, so the first run shows that
        // being listed alone is not enough.
        settings.shellCommandAllowList = "echo ok, echo no"
        assertFalse(command("echo ok").run(context))
        settings.enableShellCommands = true
        assertTrue(command("echo ok", "ok").run(context))
        // "echo no" is on the allow list, but its output fails validation against ok; "echo other"
        // is refused because it is not listed.
        assertFalse(command("echo no", "ok").run(context))
        assertFalse(command("echo other").run(context))
        // getByCode searches settings.commands and throws IllegalArgumentException for an unknown
        // code instead of returning null.
        settings.commands = listOf(command("echo ok").apply { code = "check" })
        assertEquals("echo ok", Command.getByCode("check").commandString)
        assertThrows(IllegalArgumentException::class.java) { Command.getByCode("missing") }
    }

    @Test
    fun rs232CommandWithoutADeviceGetsNoResponse() {
        TestSupport.startApp()
        // With no USB serial device under Robolectric, run returns false and logs the reason under
        // the Rs232Command tag.
        assertFalse(command("rs232|COM1,9600,8,0,1,0,0|PWR ON", "OK").run(RuntimeEnvironment.getApplication()))
        assertTrue(ShadowLog.getLogsForTag("Rs232Command").any { it.msg.contains("No USB serial device found") })
    }
}
