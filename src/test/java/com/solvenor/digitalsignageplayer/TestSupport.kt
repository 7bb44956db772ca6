package com.solvenor.digitalsignageplayer

import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.solvenor.digitalsignageplayer.service.PlayerService
import com.solvenor.digitalsignageplayer.ui.MainActivity
import java.io.Closeable
import java.io.File
import java.lang.reflect.Modifier
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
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
        listOf(settings, CacheManager.instance, ClientInfo.instance, com.solvenor.digitalsignageplayer.stats.StatManager.instance).forEach(::reset)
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

    /** Starts the player as the system would: PlayerService ready to be bound, then MainActivity. */
    fun startPlayer(): Pair<ActivityController<MainActivity>, ServiceController<PlayerService>> {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PlayerService::class.java)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, PlayerService::class.java), service.get().onBind(intent))
        return Robolectric.buildActivity(MainActivity::class.java).setup() to service
    }

    /**
     * The player as the system runs it for a display this CMS has authorised: MainActivity, which
     * starts and binds PlayerService, with the CMS's layouts and media already in the library as if
     * downloaded, and the local server on a free port. Close stops both.
     */
    class Player(cms: Cms, settings: ApplicationSettings) : Closeable {
        private val activityController: ActivityController<MainActivity>
        private val serviceController: ServiceController<PlayerService>
        val activity: MainActivity get() = activityController.get()
        val service: PlayerService get() = serviceController.get()
        val server: String

        init {
            cms.register(settings)
            settings.embeddedServerPort = ServerSocket(0).use { it.localPort }
            server = settings.embeddedServerAddress
            for (file in listOf("layouts", "media").flatMap { File(cms.folder, it).listFiles().orEmpty().toList() }) {
                file.copyTo(File(settings.libraryPath, file.name), true)
                CacheManager.instance.add(file.name, CacheManager.instance.getMD5(file.name))
            }
            val (activity, service) = startPlayer()
            activityController = activity
            serviceController = service
        }

        override fun close() {
            activity.finish()
            activityController.pause().stop().destroy()
            serviceController.destroy()
        }
    }

    /** GET, or POST of a JSON body, to the URL: the status code and the answer's text. */
    fun http(url: String, json: String? = null): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (json != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        val code = connection.responseCode
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: "")
    }

    /**
     * An XMDS endpoint on a free 127.0.0.1 port that gives every call the same answer: this status
     * and body (none if empty), with "Retry-After: 1". Counts the calls of each method.
     */
    class Endpoint(status: Int, body: String = "") : Closeable {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        private val methods = ConcurrentLinkedQueue<String>()
        val url = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { exchange ->
                methods.add(exchange.requestURI.query.substringAfter("method="))
                exchange.requestBody.readBytes()
                exchange.responseHeaders.add("Retry-After", "1")
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            server.start()
        }

        fun calls(method: String) = methods.count { it == method }

        override fun close() = server.stop(0)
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

        /** How many calls of this method the stand-in has answered. */
        fun calls(method: String): Int = File(folder, "cms.log").readLines().count { it.endsWith(" $method") }

        fun authorize(hardwareKey: String) = File(folder, "authorized.txt").appendText("$hardwareKey\n")

        /** Makes the settings those of a display this stand-in has authorized, as after Setup. */
        fun register(settings: ApplicationSettings) {
            settings.serverUri = url
            settings.serverKey = "signage-test-key"
            settings.hardwareKey = "player-test"
            settings.registerCode = "READY"
            authorize(settings.hardwareKey)
        }

        override fun close() {
            process.destroy()
            folder.deleteRecursively()
        }
    }
}
