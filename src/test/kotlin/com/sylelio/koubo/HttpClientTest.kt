/*
 * Exercises the app's shared HttpClient against real local HTTP servers started on loopback, run
 * under Robolectric so the app context and its settings prefs exist. CannedServer replays fixed
 * status and body pairs and records each request's Authorization header. The tests point the
 * client at a server by writing its address into prefs. They then check three things: error bodies
 * become exception messages, the bearer token is attached only for the configured base, and
 * relative paths resolve against that base.
 */
package com.sylelio.koubo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.sylelio.koubo.api.HttpClient
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tiny local server that answers every request with the given replies in turn (the last one repeats). */
internal class CannedServer(vararg replies: Pair<Int, String>) : AutoCloseable {
    /**
     * Replies are consumed front to back; the handler stops removing once one is left, so (500,
     * 200) answers 500 and then 200 forever.
     */
    private val queue = ArrayDeque(replies.toList())

    /** The Authorization header of each request, "" when absent. */
    val auth = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port, so parallel servers never clash; the real port is read
     * back for base.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            auth += ex.requestHeaders.getFirst("Authorization").orEmpty()
            // The lock keeps the size check and the removal atomic if two requests overlap.
            val (status, body) = synchronized(queue) { if (queue.size > 1) queue.removeFirst() else queue.first() }
            val bytes = body.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            // The length is the UTF-8 byte count, not the character count, because Chinese error
            // text takes several bytes per character.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /**
     * commit() rather than apply() so the new base is on disk before the next HttpClient call
     * reads it.
     */
    private fun pointAt(base: String) {
        ApplicationProvider.getApplicationContext<KouboApp>().getSharedPreferences("koubo_settings", Context.MODE_PRIVATE)
            .edit().putString("api_base", base).commit()
    }

    /**
     * The token lives on the HttpClient object for the whole process, so a test that signs in
     * would leak into the next one without this reset.
     */
    @After fun signOut() {
        HttpClient.token = null
    }

    @Test fun failedReplyThrowsWithTheServersMessage() {
        CannedServer(400 to """{"error":"手机号格式不正确"}""").use { s ->
            pointAt(s.base)
            val e = assertThrows(IOException::class.java) { HttpClient.get("/v1/koubo/profile") }
            assertEquals("手机号格式不正确", e.message)
        }
    }

    /**
     * The first request goes out without a token and records "", the second carries the bearer,
     * and the raw call to the second server goes through the same OkHttp client yet gets no
     * header.
     */
    @Test fun tokenGoesToOwnServerOnlyOnceSignedIn() {
        CannedServer(200 to "{}").use { own ->
            CannedServer(200 to "{}").use { other ->
                pointAt(own.base)
                HttpClient.get("/v1/koubo/profile")
                HttpClient.token = "tk_1"
                HttpClient.get("/v1/koubo/profile")
                HttpClient.client.newCall(Request.Builder().url(other.base + "/a.png").build()).execute().close()
                assertEquals(listOf("", "Bearer tk_1"), own.auth)
                assertEquals(listOf(""), other.auth)
            }
        }
    }

    @Test fun absoluteURL() {
        // No request is made here, so nothing has to listen on this address.
        pointAt("http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9/files/a.png", HttpClient.absoluteURL("/files/a.png"))
        assertEquals("http://127.0.0.1:9/files/a.png", HttpClient.absoluteURL("files/a.png"))
        assertEquals("https://cdn.example/a.png", HttpClient.absoluteURL("https://cdn.example/a.png"))
    }
}
