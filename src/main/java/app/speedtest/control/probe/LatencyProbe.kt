package app.speedtest.control.probe

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Measures the round trip of a small HTTP request.
 */
class LatencyProbe(private val timeoutMs: Int = 5_000) {

    /**
     * Milliseconds from sending a GET to having read its whole (small) answer.
     *
     * @throws IOException when the server cannot be reached or does not answer 200
     */
    fun measure(url: URL): Long {
        // The clock starts before the connection is opened, so the time includes connecting as
        // well as the request itself.
        val started = System.nanoTime()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.useCaches = false
            // Asks the server to close the connection, so a later measure cannot reuse a pooled
            // connection and skip the connect time.
            connection.setRequestProperty("Connection", "close")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("ping answered ${connection.responseCode}")
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
        // Taken after disconnect(), so closing the connection is counted too.
        return (System.nanoTime() - started) / 1_000_000
    }
}
