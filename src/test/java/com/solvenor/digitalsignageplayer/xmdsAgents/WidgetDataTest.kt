/*
 * Checks DataAgent against a local CMS that is registered in setUp and closed in tearDown. The
 * first test lets ScheduleAndFilesAgent save the required files, then runs DataAgent until the
 * library holds widget 21's served data. The second checks that a fresh file is left alone but
 * fetched again once it outlives its interval or an update is forced. The third checks that a 429
 * is followed by another getData call.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: DataAgent fetches the data of the widgets the CMS requires into the library. */
@RunWith(RobolectricTestRunner::class)
class WidgetDataTest {
    private lateinit var settings: ApplicationSettings
    private lateinit var cms: TestSupport.Cms
    private val dataFile get() = File(settings.libraryPath, "widget_21.json")
    /**
     * Trimmed and read again on each use, so it follows later edits of the served file.
     */
    private val served get() = File(cms.folder, "data/21.json").readText().trim()

    @Before
    fun setUp() {
        settings = TestSupport.startApp()
        cms = TestSupport.Cms()
        cms.register(settings)
    }

    @After
    fun tearDown() = cms.close()

    @Test
    fun requiredWidgetDataLandsInTheLibrary() {
        val dataAgent = DataAgent()
        val files = ScheduleAndFilesAgent(dataAgent).apply {
            hardwareKey = settings.hardwareKey
            scheduleLocation = settings.scheduleLocation
        }
        Thread(files::run).start()
        try {
            TestSupport.waitFor { File(settings.libraryPath, settings.requiredFilesFile).exists() }
            Thread(dataAgent::run).start()
            TestSupport.waitFor { dataFile.exists() && dataFile.readText() == served }
        } finally {
            files.stop()
            dataAgent.stop()
        }
    }

    @Test
    fun dataIsFetchedAgainOnceItsIntervalHasPassedOrWhenAnUpdateIsPushed() {
        dataFile.writeText("kept")
        // Widget 21 with an interval of 300 s; the "kept" file written just before is fresh, so
        // the first pass must leave it.
        val agent = DataAgent().apply { addWidget(21, 300) }
        val thread = Thread(agent::run).apply { start() }
        try {
            TestSupport.waitFor { thread.state == Thread.State.TIMED_WAITING }
            assertEquals("kept", dataFile.readText())

            // Backdating by 301 s puts the file just past its 300 s interval, and wakeUp starts a
            // pass without waiting.
            dataFile.setLastModified(System.currentTimeMillis() - 301_000)
            agent.wakeUp()
            TestSupport.waitFor { dataFile.readText() == served }

            // The library file is fresh again, so only forceUpdateWidget can bring in the content
            // that served now reads.
            File(cms.folder, "data/21.json").writeText("{\"data\": []}")
            agent.forceUpdateWidget(21)
            agent.wakeUp()
            TestSupport.waitFor { dataFile.readText() == served }
        } finally {
            agent.stop()
            thread.join()
        }
    }

    @Test
    fun aRateLimitedFetchIsMadeAgainAfterTheServersWait() {
        // A bare 429 with a one-second Retry-After, shorter than the agent's minute
        TestSupport.Endpoint(429).use { cms ->
            settings.serverUri = cms.url
            val agent = DataAgent().apply { addWidget(21, 300) }
            val thread = Thread(agent::run).apply { start() }
            try {
                // A second getData call shows the agent tried again after the 429.
                TestSupport.waitFor { cms.calls("getData") >= 2 }
            } finally {
                agent.stop()
                thread.join()
            }
        }
    }
}
