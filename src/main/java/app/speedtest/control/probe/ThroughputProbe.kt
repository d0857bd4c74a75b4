package app.speedtest.control.probe

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Measures transfer speed over HTTP for a bounded time. Speeds are in kbps (bits per ms).
 */
class ThroughputProbe(
    private val bufferSize: Int = 64 * 1024,
    private val uploadChunk: Int = 256 * 1024,
    private val timeoutMs: Int = 5_000,
    private val reportEveryMs: Long = 250
) {

    /**
     * Reads the body of a GET until it ends, durationMs pass or stop() turns true, calling
     * progress with the speed so far; returns the final speed.
     *
     * @throws IOException when the server cannot be reached or nothing could be read
     */
    fun download(url: URL, durationMs: Long, stop: () -> Boolean, progress: (Long) -> Unit): Long {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.useCaches = false
        // The meter's clock starts here, before the request is answered, so the time to first byte
        // counts against the speed.
        val meter = Meter(durationMs, progress)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("download answered ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                val buffer = ByteArray(bufferSize)
                // stop() and the time limit are checked only between reads. A read that waits for
                // data can run past durationMs by up to timeoutMs before it fails.
                while (!meter.done() && !stop()) {
                    val read = input.read(buffer)
                    // The body may end before durationMs; the speed so far is then the result.
                    if (read < 0) break
                    meter.add(read)
                }
            }
        } finally {
            connection.disconnect()
        }
        // Throws when no byte was read, so an empty body is an error and never a speed of 0.
        return meter.finish()
    }

    /**
     * POSTs bodies of uploadChunk bytes one after another for durationMs or until stop() turns
     * true over one kept-alive connection, calling progress with the speed so far; returns the
     * final speed. Each body counts once the server has answered it, so data still buffered on the
     * way is not counted as sent.
     *
     * @throws IOException when the server cannot be reached or refuses an upload
     */
    fun upload(url: URL, durationMs: Long, stop: () -> Boolean, progress: (Long) -> Unit): Long {
        // One body is built once and sent on every POST.
        val body = ByteArray(uploadChunk) { (it % 251).toByte() }
        val meter = Meter(durationMs, progress)
        while (!meter.done() && !stop()) {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.useCaches = false
                connection.doOutput = true
                connection.requestMethod = "POST"
                // A fixed length lets the body stream out instead of being buffered whole to
                // compute Content-Length.
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.outputStream.use { it.write(body) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("upload answered ${connection.responseCode}")
                }
                // Reading the answer to its end and closing it lets the connection go back to the
                // pool for the next POST.
                connection.inputStream.use { it.readBytes() }
            } catch (e: IOException) {
                // Disconnecting only on failure: disconnect() would close the socket and stop the
                // next POST from reusing it.
                connection.disconnect()
                throw e
            }
            meter.add(body.size)
        }
        return meter.finish()
    }

    /**
     * Inner so it can read reportEveryMs from the probe.
     */
    private inner class Meter(private val durationMs: Long, private val progress: (Long) -> Unit) {
        private val started = System.nanoTime()
        private var bytes = 0L
        private var lastReport = 0L

        fun elapsedMs(): Long = (System.nanoTime() - started) / 1_000_000

        fun done(): Boolean = elapsedMs() >= durationMs

        /**
         * Bytes times 8 over ms gives bits per ms, i.e. kbps. For example, 1,250,000 bytes in
         * 1,000 ms give 10,000 kbps. The elapsed time is at least 1 so an early call cannot divide
         * by zero.
         */
        fun speed(): Long = bytes * 8 / elapsedMs().coerceAtLeast(1)

        fun add(count: Int) {
            bytes += count
            val now = elapsedMs()
            // lastReport starts at 0, so the first report comes only once reportEveryMs have
            // passed since the start.
            if (now - lastReport >= reportEveryMs) {
                lastReport = now
                progress(speed())
            }
        }

        fun finish(): Long {
            if (bytes == 0L) throw IOException("nothing was transferred")
            // The final speed is always reported, even if a progress report was just sent.
            return speed().also(progress)
        }
    }
}
