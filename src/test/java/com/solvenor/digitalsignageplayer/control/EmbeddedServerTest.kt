/*
 * Tests the local HTTP server in two ways. Through a full Player, it checks that library files are
 * served and that duration and fault calls change what the running layout does. As a bare
 * EmbeddedServer on its own port, it uses raw socket requests to check which paths, callers and
 * fault keys are refused.
 */
package com.solvenor.digitalsignageplayer.control

import android.view.ViewGroup
import androidx.core.view.children
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.rendering.Layout
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: the local control API on 127.0.0.1, as the player starts it. */
@RunWith(RobolectricTestRunner::class)
class EmbeddedServerTest {
    @Test
    fun durationFaultAndLibraryFilesReachThePlayer() {
        val settings = TestSupport.startApp()
        // The layout has one region with two 600-second spacers, so widget 11 stays on screen
        // until expired and widget 12 plays only after that.
        val layout = """<layout id="1" width="320" height="470"><region id="1" width="320" height="470" left="0" top="0">
            <media id="11" type="spacer" duration="600"/><media id="12" type="spacer" duration="600"/></region></layout>"""
        TestSupport.Cms(mapOf("layouts/1.xlf" to layout)).use { cms ->
            TestSupport.Player(cms, settings).use { player ->
                val playing = { id: String -> player.activity.findViewById<ViewGroup>(R.id.content_container).children.any { it is Layout && it.isWidgetIdPlaying(id) } }
                TestSupport.waitFor(40) { playing("11") }
                // Player copied the layout into the library, so the server must return it
                // unchanged.
                assertEquals(200 to layout, TestSupport.http(player.server + "1.xlf"))
                // Expiring widget 11 early is what moves the region on to widget 12.
                assertEquals(200, TestSupport.http(player.server + "duration/expire", """{"id":11}""").first)
                TestSupport.waitFor { playing("12") }
                // A fault with key widget_12 marks widget 12 as unsafe in CacheManager.
                assertEquals(200, TestSupport.http(player.server + "fault", """{"code":10,"key":"widget_12","ttl":60,"reason":"No data"}""").first)
                assertTrue(CacheManager.instance.isUnsafeWidget("12"))
            }
        }
    }

    /** A raw request from the given local address, to the status line of the answer. */
    private fun request(port: Int, line: String, from: String = "127.0.0.1") = Socket().use {
        // Binding to a chosen local address lets the test call from a loopback address other than
        // 127.0.0.1.
        it.bind(InetSocketAddress(from, 0))
        it.connect(InetSocketAddress("127.0.0.1", port))
        // A minimal HTTP/1.1 request; Connection: close ends the exchange after one answer, and
        // only the status line is read.
        it.getOutputStream().write("$line HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".toByteArray())
        it.getInputStream().bufferedReader().readLine()
    }

    @Test
    fun restrictedNamesOutsidePathsOtherCallersAndBadFaultKeysAreRefused() {
        val settings = TestSupport.startApp()
        settings.save()
        File(settings.libraryPath, "page.html").writeText("<p>")
        val port = ServerSocket(0).use { it.localPort }
        val server = EmbeddedServer()
        // run suspends while serving, so it is blocked on a thread of its own; stop in finally
        // ends it.
        thread { runBlocking { server.run(port) } }
        try {
            TestSupport.waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            assertEquals("HTTP/1.1 200 OK", request(port, "GET /page.html"))
            // Each path is refused, whether by its name or by dot segments, including ones that
            // would resolve to the allowed page.html; the path serves as the assertion message.
            for (path in listOf("/config.xml", "/hardwarekey", "/../page.html", "/./config.xml", "/sub/../hardwarekey"))
                assertEquals(path, "HTTP/1.1 403 Forbidden", request(port, "GET $path"))
            assertEquals("HTTP/1.1 403 Forbidden", request(port, "GET /page.html", from = "127.0.0.2"))
            val fault = """{"code":10,"key":"widget12","ttl":60,"reason":"No data"}"""
            // Unlike widget_12 above, the key widget12 is rejected with a 400 and this text.
            assertEquals(400 to "Invalid key format", TestSupport.http("http://127.0.0.1:$port/fault", fault))
        } finally {
            server.stop()
        }
    }
}
