/*
 * Checks how Schedule and its ScheduleManager choose layouts from a schedule XML written into the
 * library. Each test builds layout elements with layout() and fence() and hands them to play().
 * play() writes the listed layout files, adds them to CacheManager, builds a Schedule on the file
 * and runs one ScheduleManager check on this thread. It then asks for further layouts, gathering
 * ids from the schedule-change listener and overlay ids in the shared overlays list, which the
 * tests compare with the expected order.
 */
package com.solvenor.digitalsignageplayer.logic

import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.action.LayoutChangePlayerAction
import com.solvenor.digitalsignageplayer.action.OverlayLayoutPlayerAction
import com.solvenor.digitalsignageplayer.log.ClientInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules by which ScheduleManager and Schedule choose the layouts that play. */
@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    /**
     * Started app settings; play() writes the rules file and each library layout under
     * settings.libraryPath.
     */
    private val settings = TestSupport.startApp()

    /**
     * The default window runs from 2000 to 2099, so an item is valid now. Moving `from` to 2098
     * makes it not yet valid, and `to` = 2001 makes it expired.
     */
    private fun layout(id: Int, attributes: String = "", from: String = "2000-01-01", to: String = "2099-12-31") =
        """<layout file="$id" scheduleid="$id" fromdt="$from 00:00:00" todt="$to 23:59:59" $attributes/>"""

    /**
     * A square of GeoJSON [lon, lat] points from lon to lon+2 and latitude 9 to 11. fence(19)
     * spans 19–21 and so holds the point the first test sets; fence(29) does not.
     */
    private fun fence(lon: Int) =
        """isGeoAware="1" geoLocation='{"type":"Feature","geometry":{"type":"Polygon","coordinates":[[[$lon,9],[${lon + 2},9],[${lon + 2},11],[$lon,11]]]}}'"""

    /** The layout ids Schedule hands on: one check of ScheduleManager, then the next layouts as each ends. */
    private val overlays = mutableListOf<Int>()

    /**
     * Ids in inLibrary get a .xlf file and a cache entry, and any other id has no file. `actions`
     * runs before the check so that queued actions are seen. The check-complete listener stops the
     * manager, so run() here ends after one check.
     */
    private fun play(schedule: String, plays: Int, vararg inLibrary: Int, actions: (ScheduleManager) -> Unit = {}): List<Int> {
        for (id in inLibrary) {
            File(settings.libraryPath, "$id.xlf").writeText("<layout/>")
            CacheManager.instance.add("$id.xlf", "")
        }
        val file = File(settings.libraryPath, "rules.xml").apply { writeText("<schedule>$schedule</schedule>") }
        val played = mutableListOf<Int>()
        val player = Schedule(RuntimeEnvironment.getApplication(), file.path)
        player.scheduleChangeListener = object : Schedule.ScheduleChangeListener {
            override fun onScheduleChange(scheduleItem: ScheduleItem) { played.add(scheduleItem.id) }
        }
        player.overlayChangeListener = object : Schedule.OverlayChangeListener {
            override fun onOverlayChange(overlays: List<ScheduleItem>) { this@ScheduleRulesTest.overlays += overlays.map { it.id } }
        }
        // The manager is a private field of Schedule, read by reflection so the test can queue
        // actions and run it directly.
        val manager = Schedule::class.java.getDeclaredField("_scheduleManager").apply { isAccessible = true }.get(player) as ScheduleManager
        actions(manager)
        manager.setOnScheduleManagerCheckCompleteListener(object : ScheduleManager.OnScheduleManagerCheckCompleteListener {
            override fun onScheduleManagerCheckComplete() = manager.stop()
        })
        manager.run()
        // The check yields the first play and each nextLayout one more, giving `plays` entries in
        // all.
        repeat(plays - 1) { player.nextLayout() }
        return played
    }

    @Test
    fun onlyValidItemsInTheirDaypartAndFenceAtTheHighestPriorityPlay() {
        ClientInfo.instance.updateGeoLocation(10.0, 20.0)
        val schedule = layout(1) + layout(2, "priority=\"1\"") + layout(3, "priority=\"1\"", from = "2098-01-01") +
            layout(4, "priority=\"1\"", to = "2001-01-01") + layout(5, "priority=\"2\"") +
            layout(6, "priority=\"1\" " + fence(19)) + layout(7, "priority=\"1\" " + fence(29))
        // Trace: 1 has the lower priority, 3 is not yet valid and 4 has expired. 5 has the top
        // priority but no library file, and 7's fence misses the location. That leaves 2 and 6
        // taking turns: 2, 6, 2.
        assertEquals(listOf(2, 6, 2), play(schedule, 3, 1, 2, 3, 4, 6, 7))
    }

    @Test
    fun theDefaultLayoutPlaysWhenNothingElseIsScheduled() {
        // Layout 1 expired in 2001, so the default layout 3 fills both plays.
        assertEquals(listOf(3, 3), play("""<default file="3"/>""" + layout(1, to = "2001-01-01"), 2, 1, 3))
    }

    @Test
    fun interruptsTakeTheirShareOfVoiceInTheHour() {
        // 900 s of each hour, with 60 s layouts: 15 plays of the interrupt in every 60, over two hours
        val played = play(layout(1) + layout(2, "shareOfVoice=\"900\""), 120, 1, 2)
        // The interrupt is spread out, not bunched at the start: it comes second, then not in the
        // next two plays.
        assertEquals(listOf(1, 2, 1, 1), played.take(4))
        assertEquals(30, played.count { it == 2 })
    }

    @Test
    fun layoutChangeAndOverlayActionsOverrideTheSchedule() {
        // createdDt is now in the format the actions parse, so both are current for their 60 s
        // duration.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        val played = play(layout(1), 2, 1, 2, 3) {
            it.addLayoutChangeAction(LayoutChangePlayerAction().apply { layoutId = 2; duration = 60; createdDt = now })
            it.addOverlayLayoutAction(OverlayLayoutPlayerAction(3, 60, false, now))
        }
        // The layout change replaces the scheduled layout 1 in both plays, and overlay 3 is
        // reported by the single check.
        assertEquals(listOf(2, 2), played)
        assertEquals(listOf(3), overlays)
    }

    @Test
    fun anOverlayShowsDespiteAnEmptyEntryInItsDependents() {
        // The trailing comma leaves an empty dependent name beside 3.xlf, and the overlay must
        // still be handed on.
        play(layout(1) + "<overlays>" + layout(3, "dependents=\"3.xlf,\"") + "</overlays>", 1, 1, 3)
        assertEquals(listOf(3), overlays)
    }

    @Test
    fun cyclePlaybackTakesTheGroupInTurn() {
        val group = "cyclePlayback=\"1\" groupKey=\"g\" playCount=\"1\""
        // 1 and 2 share group g with playCount 1, so each turn takes one of them in order, with 3
        // between: 1, 3, 2, 3, 1.
        assertEquals(listOf(1, 3, 2, 3, 1), play(layout(1, group) + layout(2, group) + layout(3), 5, 1, 2, 3))
    }
}
