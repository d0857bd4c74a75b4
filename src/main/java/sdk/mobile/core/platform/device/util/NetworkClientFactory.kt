package sdk.mobile.core.platform.device.util

import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the connections measurement tests use: uncached HTTP(S) requests and UDP sockets.
 */
class NetworkClientFactory {

    /**
     * The same timeout applies to connecting and to each read.
     */
    fun open(url: String, timeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            // A test must always reach the network, never a cached response.
            useCaches = false
        }

    /**
     * A socket on the local port (0 picks a free one) whose receive waits at most timeoutMs.
     */
    fun openDatagramSocket(localPort: Int, timeoutMs: Int): DatagramSocket =
        DatagramSocket(localPort).apply { soTimeout = timeoutMs }
}
