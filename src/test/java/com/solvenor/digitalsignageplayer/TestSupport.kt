package com.solvenor.digitalsignageplayer

import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.lang.reflect.Modifier
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * Shared by the tests. Robolectric keeps one class loader for all tests, so the player's
 * singletons outlive a test: startApp puts them back to their state at the app's start.
 */
object TestSupport {
    /** Settings as loaded at the app's start (assets' defaults, then this test's files), with empty caches. */
    fun startApp(): ApplicationSettings {
        val settings = ApplicationSettings.default
        while (settings.loading) Thread.sleep(10)
        listOf(settings, CacheManager.instance, ClientInfo.instance).forEach(::reset)
        settings.load()
        // Robolectric's disk has no free space unless told: give it 4 GB, as a device would have.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        return settings
    }

    /**
     * Runs the main looper in step with the wall clock until the condition holds, while the
     * player's background threads work; fails after the timeout.
     */
    fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            looper.idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.nanoTime() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Copies into the singleton every field of a newly built instance of its class. */
    private fun reset(singleton: Any) {
        val cls = singleton.javaClass
        val fresh = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in cls.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            field.set(singleton, field.get(fresh))
        }
    }

    /**
     * The CMS stand-in (stubs/cms) on a free 127.0.0.1 port, answering from a copy of its example
     * folder, optionally with the given files replaced.
     */
    class Cms(files: Map<String, String> = emptyMap()) : Closeable {
        val folder: File = Files.createTempDirectory("cms").toFile()
        val port = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$port"
        private val process: Process

        init {
            File("stubs/cms/example").copyRecursively(folder)
            files.forEach { (name, text) -> File(folder, name).apply { parentFile.mkdirs() }.writeText(text) }
            val java = File(System.getProperty("java.home"), "bin/java").path
            process = ProcessBuilder(java, "stubs/cms/Cms.java", port.toString(), folder.path)
                .redirectErrorStream(true).redirectOutput(File(folder, "cms.log")).start()
            waitFor(30) { check(process.isAlive) { "CMS stand-in did not start" }; runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        }

        /** Files the stand-in wrote under received/ for this method, oldest first. */
        fun received(method: String): List<File> =
            File(folder, "received").listFiles().orEmpty().filter { it.name.contains("-$method.") }.sortedBy { it.name }

        fun authorize(hardwareKey: String) = File(folder, "authorized.txt").appendText("$hardwareKey\n")

        /** Makes the app a display registered with this stand-in and authorised to play. */
        fun registerApp(settings: ApplicationSettings) {
            settings.serverUri = url
            settings.serverKey = "signage-test-key"
            settings.hardwareKey = "test-display"
            settings.registerCode = "READY"
            authorize(settings.hardwareKey)
        }

        override fun close() {
            process.destroy()
            folder.deleteRecursively()
        }
    }
}
