/*
 * Runs HttpFetcher against a local HTTP server for a normal reply, a not-modified reply and a
 * refused connection. Each FetchResult delivered to the callback is collected in order, so every
 * test can check the full list of results.
 */
package app.net.http

import app.client.core.net.http.debug.DebugInterceptor
import app.core.DeviceSdk
import app.net.probe.FetchResult
import app.net.probe.Fetcher
import app.net.probe.TrafficTagger
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpFetcherTest {
    /**
     * Port 0 lets the OS pick a free port, which url reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/config") { exchange ->
            val body = "etag=${exchange.requestHeaders.getFirst("If-None-Match")}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A length of -1 sends the 304 with no body.
        createContext("/same") { exchange -> exchange.sendResponseHeaders(304, -1); exchange.close() }
        start()
    }
    private val results = mutableListOf<FetchResult>()
    private val fetcher = HttpFetcher(TrafficTagger(DeviceSdk()), DebugInterceptor()).apply {
        setCallback(object : Fetcher.FetchCallback {
            override fun onProgress(current: Int, total: Int) {}
            override fun onResult(result: FetchResult) {
                results += result
            }
        })
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stop() = server.stop(0)

    @Test
    fun getSendsHeadersAndDeliversTheBody() {
        fetcher.fetch(url("/config"), mapOf("If-None-Match" to "v1"), 1)

        // The one result carries the body bytes exactly as the server wrote them.
        assertEquals(listOf(FetchResult.Success("etag=v1".toByteArray())), results)
    }

    @Test
    fun notModifiedReplyGivesNotModified() {
        fetcher.fetch(url("/same"), emptyMap(), 1)

        assertEquals(listOf(FetchResult.NotModified), results)
    }

    @Test
    fun refusedConnectionGivesOneNetworkErrorAfterRetries() {
        val port = server.address.port
        // The server is stopped first, so the same port now refuses connections.
        server.stop(0)

        fetcher.fetch("http://127.0.0.1:$port/config", emptyMap(), 1)

        // However many times the fetch is retried, the callback gets only one NetworkError.
        assertEquals(listOf(FetchResult.NetworkError), results)
    }
}
