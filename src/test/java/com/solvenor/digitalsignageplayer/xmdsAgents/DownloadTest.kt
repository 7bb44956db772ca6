/*
 * Exercises the player's file handling against a local CMS. The first test runs a Schedule, whose
 * collections download the served layouts and media and report them in MediaInventory. They also
 * record the files in the cache manager's file and the saved required-files list and purge a file
 * the CMS names. The test then changes a served file and waits for the new copy. The second test
 * runs one FileAgent on the test thread and checks that a file failing its md5 check is neither
 * kept nor reported complete. The third runs a LibraryAgent thread and checks which old files go
 * once expired-file deletion is on.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.Hashes
import com.solvenor.digitalsignageplayer.logic.RequiredFile
import com.solvenor.digitalsignageplayer.logic.RequiredFiles
import com.solvenor.digitalsignageplayer.logic.Schedule
import java.io.File
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 5: the player downloads what the CMS requires, checks it, reports it and removes what it no longer needs. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var settings: ApplicationSettings
    /**
     * Read from settings on each use, since settings is only assigned in setUp.
     */
    private val library get() = File(settings.libraryPath)

    @Before
    fun setUp() {
        settings = TestSupport.startApp()
    }

    @Test
    fun collectionDownloadsChecksReportsAndPurges() {
        // Collections every 2 s, so that the next one comes soon.
        val settingsFile = File("stubs/cms/example/settings.properties").readText()
            .replace("collectInterval=60", "collectInterval=2") + "embeddedServerPort=9751\n"
        // The served purge.txt lists old.txt; that file is created below and must be gone once the
        // downloads are reported.
        TestSupport.Cms(mapOf("settings.properties" to settingsFile, "purge.txt" to "old.txt")).use { cms ->
            cms.register(settings)
            settings.collectInterval = 2
            val old = File(library, "old.txt").apply { writeText("old") }
            // Collections run from here on, and stop in finally ends them even when a wait fails.
            val schedule = Schedule(RuntimeEnvironment.getApplication(), settings.scheduleLocation)
            schedule.initializeComponents()
            try {
                // Every file the CMS serves from layouts and media; each must show as complete in
                // the inventory and match its library copy by md5.
                val served = listOf("layouts", "media").flatMap { File(cms.folder, it).listFiles()!!.toList() }
                // An inventory can arrive before every download has ended: wait for the one after the last
                TestSupport.waitFor(60) { cms.received("MediaInventory").lastOrNull()?.readText()?.let { Regex("complete=\"1\"").findAll(it).count() == served.size } == true }
                served.forEach { assertEquals(it.name, Hashes.md5(it), Hashes.md5(File(library, it.name))) }
                val inventory = cms.received("MediaInventory").last().readText()
                assertEquals(served.size, Regex("complete=\"1\"").findAll(inventory).count())
                assertFalse(inventory.contains("complete=\"0\""))
                // 10.png must be recorded both in the cache manager's file and in the saved
                // required-files list.
                TestSupport.waitFor { File(settings.cacheManagerLocation).readText().contains("\"path\":\"10.png\"") }
                assertTrue(File(library, settings.requiredFilesFile).readText().contains("saveAs=\"10.png\""))
                assertFalse(old.exists())

                // A file changed in the CMS is fetched again at the next collection.
                val changed = Hashes.md5(File(cms.folder, "media/10.png").apply { appendBytes(byteArrayOf(0)) })
                // A later inventory carrying the new hash shows the changed file was fetched; the
                // library copy must then have that hash.
                TestSupport.waitFor(30) { cms.received("MediaInventory").last().readText().contains(changed) }
                assertEquals(changed, Hashes.md5(File(library, "10.png")))
            } finally {
                schedule.stop()
            }
        }
    }

    @Test
    fun fileWithTheWrongMd5IsDeletedAndLeftToFetchAgain() {
        TestSupport.Cms().use { cms ->
            cms.register(settings)
            val rf = RequiredFile().apply {
                id = 10; fileType = "media"; saveAs = "10.png"; md5 = "0".repeat(32); chunkSize = 512000.0
                // The size is the served file's real length, so the download runs in full before
                // the file is checked.
                size = File(cms.folder, "media/10.png").length().toDouble()
            }
            val files = RequiredFiles().apply { requiredFileList.add(rf) }
            var completed = false
            // run() is called on the test thread, so the download and its checks end before the
            // assertions; the one-permit semaphore is the download limit it takes.
            FileAgent(files, rf).apply {
                fileDownloadLimit = Semaphore(1)
                hardwareKey = settings.hardwareKey
                onCompleteListener = object : FileAgent.OnCompleteListener {
                    override fun onComplete(fileId: Int, fileType: String) { completed = true }
                }
            }.run()
            // Nothing is left after the failed check: no library file, no completion callback and
            // no download flag; filesMissing of 1 leaves the file to be fetched again.
            assertFalse(File(library, "10.png").exists() || completed || rf.isDownloading)
            assertFalse(CacheManager.instance.isValidPath("10.png"))
            assertEquals(1, files.filesMissing)
        }
    }

    @Test
    fun libraryAgentDeletesExpiredFilesNoLongerRequiredOnceEnabled() {
        settings.libraryAgentInterval = 1
        File(library, settings.requiredFilesFile).writeText("<files><file type=\"media\" id=\"10\" saveAs=\"10.png\"/></files>")
        val twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L
        // Dates are 2 * 86,400,000 ms, two days, back except for new.png; dropped.png and
        // cacheManager.xml are both unrequired and old, yet only dropped.png may go, and new.png
        // is unrequired but dated now.
        for (name in listOf("10.png", "dropped.png", "new.png", "cacheManager.xml"))
            File(library, name).apply { writeText(name) }.setLastModified(if (name == "new.png") System.currentTimeMillis() else twoDaysAgo)
        val agent = LibraryAgent()
        val thread = Thread(agent::run).apply { start() }
        try {
            // TIMED_WAITING means the first pass is over and the agent sleeps; dropped.png
            // survives that pass because expired-file deletion is still off.
            TestSupport.waitFor { thread.state == Thread.State.TIMED_WAITING }
            assertTrue(File(library, "dropped.png").exists())
            settings.enableExpiredFileDeletion = true
            // wakeUp ends the sleep, so a pass runs with deletion now enabled.
            agent.wakeUp()
            TestSupport.waitFor { !File(library, "dropped.png").exists() }
            assertTrue(listOf("10.png", "new.png", "cacheManager.xml").all { File(library, it).exists() })
        } finally {
            // stop, then join, so the thread has ended before the next test starts the app again.
            agent.stop()
            thread.join()
        }
    }
}
