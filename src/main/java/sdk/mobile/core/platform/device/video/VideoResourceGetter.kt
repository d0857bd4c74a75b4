/*
 * fetch times every step against one nanoTime start. It opens a connection through
 * NetworkClientFactory and notes the response time, MIME type and length. It then reads 16 KiB
 * buffers until the stream ends or testLength ms have passed, and disconnects in a finally block.
 * An IOException at any step becomes the error text instead of being thrown. The getter keeps no
 * fields that change, so each fetch stands alone.
 */
package sdk.mobile.core.platform.device.video

import app.net.probe.HostResolver
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import sdk.mobile.core.platform.device.util.NetworkClientFactory
import sdk.mobile.core.platform.ip.NetworkResource

/**
 * Streams a video resource the way a progressive player does: one GET, read until the test length
 * is over or the resource ends.
 */
class VideoResourceGetter(
    private val networkResourceGetter: NetworkClientFactory,
    private val networkResource: NetworkResource
) {

    fun fetch(url: String, testLength: Long, timeoutMs: Int, host: HostResolver.Result): VideoMeasurement {
        val started = System.nanoTime()
        var responseTime = -1L
        var firstByte = -1L
        var bytes = 0L
        var mime = ""
        var length = -1L
        var error: String? = null
        try {
            val connection = networkResourceGetter.open(url, timeoutMs)
            try {
                val code = connection.responseCode
                responseTime = elapsedSince(started)
                mime = connection.contentType ?: ""
                length = connection.contentLengthLong
                // Response time, MIME type and length are set before this throw, so a 404 still
                // reports them, while firstByte stays -1 and bytes stays 0.
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) throw IOException("HTTP $code")
                connection.inputStream.let { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var read = input.read(buffer)
                    if (read >= 0) firstByte = elapsedSince(started)
                    // Time is checked only between reads, so a read that blocks for up to
                    // timeoutMs can run the fetch past testLength.
                    while (read >= 0 && elapsedSince(started) < testLength) {
                        bytes += read
                        read = input.read(buffer)
                    }
                    // The last buffer read before time ran out still counts. A read of -1 means
                    // end of stream and adds nothing.
                    if (read >= 0) bytes += read
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Only IOExceptions are caught here, and a malformed URL is one of them. Other
            // exceptions escape fetch.
            error = e.toString()
        }
        return VideoMeasurement(
            url, host.host, host.ip, networkResource.interfaceName(), mime, responseTime, firstByte,
            elapsedSince(started), bytes, length, testLength, error
        )
    }

    /**
     * nanoTime is monotonic, so a change to the wall clock during a test does not skew the
     * durations.
     */
    private fun elapsedSince(startNanos: Long): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)

    private companion object {
        const val BUFFER_SIZE = 16 * 1024
    }
}
