/*
 * Performs GET requests and hands each outcome to one settable callback. fetch tags the thread's
 * traffic and opens the connection through openConnection. On a 304 it reports NotModified;
 * otherwise readBody reads the whole body, reporting progress through the same callback, and fetch
 * reports Success with the bytes. Socket-level failures retry by calling fetch again with attempt
 * raised until it reaches 3, while lookup and routing failures are reported at once.
 */
package app.net.http

import app.client.core.net.http.debug.DebugInterceptor
import app.net.probe.Fetcher
import app.net.probe.FetchResult
import app.net.probe.TrafficTagger
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

internal class HttpFetcher(
    private val trafficStatTagger: TrafficTagger,
    private val debugInterceptor: DebugInterceptor
) : Fetcher {
    /**
     * Used by readBody for progress and by fetch for results; while null, both are dropped.
     */
    private var callback: Fetcher.FetchCallback? = null

    @Throws(IOException::class)
    fun openConnection(url: String,
            headers: Map<String, String>, interceptor: DebugInterceptor): HttpURLConnection {
        val urlConnection = URL(url).openConnection()
        val conn = if (url.startsWith("https", true)) urlConnection as HttpsURLConnection else urlConnection as HttpURLConnection

        conn.requestMethod = "GET"
        // Timeouts are in milliseconds, one minute each; expiry raises SocketTimeoutException, a
        // retried case in fetch.
        conn.connectTimeout = 60000
        conn.readTimeout = 60000

        headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }

        interceptor.logRequestBody(conn, null)

        conn.connect()

        interceptor.onConnected()
        return conn
    }

    @Throws(IOException::class)
    fun readBody(
        conn: HttpURLConnection,
        interceptor: DebugInterceptor
    ): ByteArrayOutputStream = try {
        ByteArrayOutputStream().also { baos ->
            val stream = conn.inputStream
            val wrappedStream = interceptor.wrapInputStream(conn, stream)
            BufferedInputStream(wrappedStream)
                .use {
                    // The total is the reply's Content-Length, -1 when the server gives none.
                    val totalLength = conn.contentLength
                    val buffer = ByteArray(1024)
                    var length: Int
                    do {
                        // read gives -1 at end of stream, and progress is still reported on that
                        // last pass, so a 3000-byte reply with Content-Length 3000 ends with
                        // onProgress(3000, 3000).
                        length = it.read(buffer)
                        if (length > 0)
                            baos.write(buffer, 0, length)
                        callback?.onProgress(baos.size(), totalLength)
                    } while (length != -1)
                }
        }
    } finally {
        // Disconnects also when a read throws.
        conn.disconnect()
    }

    override fun setCallback(callback: Fetcher.FetchCallback?) {
        this.callback = callback
    }

    override fun fetch(url: String, headers: Map<String, String>, attempt: Int) {
        try {
            trafficStatTagger.tag(Thread.currentThread())
            debugInterceptor.logRequest(url)
            val conn = openConnection(url, headers, debugInterceptor)
            if (conn.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                conn.disconnect()
                callback?.onResult(FetchResult.NotModified)
            } else {
                // HttpURLConnection's inputStream throws for statuses of 400 and above, so those
                // replies end as UnexpectedError instead of Success.
                val baos = readBody(conn, debugInterceptor)
                callback?.let {
                    it.onResult(FetchResult.Success(baos.toByteArray()))
                }
            }
        } catch (e: Exception) {
            // NoRouteToHostException and ConnectException both extend SocketException, so the
            // first branch must come first for routing failures to skip the retry.
            when (e) {
                is UnknownHostException, is NoRouteToHostException -> {
                    callback?.onResult(FetchResult.NetworkError)
                }
                is SocketException, is SocketTimeoutException, is ConnectException -> {
                    if (attempt == 3) {
                        callback?.onResult(FetchResult.NetworkError)
                    } else {
                        fetch(url, headers, attempt + 1)
                    }
                }
                else -> {
                    callback?.onResult(FetchResult.UnexpectedError(e))
                }
            }
        } finally {
            trafficStatTagger.untag(Thread.currentThread())
        }
    }
}
