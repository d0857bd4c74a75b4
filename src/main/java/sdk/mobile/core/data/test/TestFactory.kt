/*
 * download and upload both run through transfer. It starts one worker thread per connection and
 * samples their byte counters once per monitor interval. When the test time ends or every worker
 * has finished, it clears a shared running flag and packs the counts into a SpeedMeasurement.
 * latency times repeated requests one after another. udp paces packets by the target rate while a
 * second thread matches echoes by test id. video hands the fetch to a fresh getter. Host names are
 * resolved only after each test has finished.
 */
package sdk.mobile.core.data.test

import android.content.Context
import android.telephony.TelephonyManager
import app.measurement.model.SpeedTestConfig
import app.measurement.model.TaskItem
import app.measurement.model.UdpConfigItem
import app.net.probe.HostResolver
import app.sdk.core.domain.permission.PermissionSource
import app.speedtest.latency.LatencyResult
import app.storage.NetworkStateRepository
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import sdk.mobile.core.platform.device.test.upload.UploadProviderFactory
import sdk.mobile.core.platform.device.util.NetworkClientFactory
import sdk.mobile.core.platform.device.video.VideoMeasurement
import sdk.mobile.core.platform.device.video.VideoResourceGetterFactory

/**
 * The measurement engine of the speed, UDP and video jobs: every test talks to the servers its
 * config names and blocks until it is done.
 */
class TestFactory(
    private val context: Context,
    private val permissionChecker: PermissionSource,
    private val networkClientFactory: NetworkClientFactory,
    private val hostResolver: HostResolver,
    private val resourceGetterFactory: NetworkClientFactory,
    private val uploadProviderFactory: UploadProviderFactory,
    private val videoResourceGetterFactory: VideoResourceGetterFactory,
    private val networkResourceGetter: NetworkClientFactory,
    private val connectionRepository: NetworkStateRepository,
    private val telephonyManager: TelephonyManager?
) {

    /**
     * Up to count GET requests, delayMs apart and within maxDurationMs; each sample is the time
     * until the response headers arrived, or -1 for a failed request.
     */
    fun latency(item: TaskItem, count: Int, timeoutMs: Int, delayMs: Long, maxDurationMs: Long): LatencyResult.Sample {
        val started = System.nanoTime()
        val results = ArrayList<Float>()
        // The loop stops at count samples or once maxDurationMs has passed. A request already
        // under way when the deadline passes still completes and is counted, and with a count of 0
        // no request is made.
        while (results.size < count && elapsedSince(started) < maxDurationMs) {
            // The delay goes between requests only, never before the first one.
            if (results.isNotEmpty()) Thread.sleep(delayMs)
            // timeRequest yields -1 for a request that threw an IOException, so failures still
            // take up a sample slot.
            results.add(timeRequest(item.host, timeoutMs))
        }
        // hostOf falls back to the whole string when it does not parse as a URL.
        val host = hostOf(item.host)
        return LatencyResult.Sample(item.name, item.host, host, hostResolver.resolve(host).ip, results)
    }

    /**
     * Each worker opens its own connection with the download timeout and reads in 16 KiB buffers
     * until end of stream or until transfer clears the running flag.
     */
    fun download(item: TaskItem, config: SpeedTestConfig, threads: Int): SpeedMeasurement =
        transfer(item, threads, config.downloadTestDurationMs.toLong(), config.downloadMonitorIntervalMs.toLong(),
            config.pingConfig.downloadTrimPercentile) { counter, isRunning, firstByte ->
            val connection = networkClientFactory.open(item.host, config.downloadTimeoutMs)
            try {
                connection.inputStream.let { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    // The first read happens before firstByte, so time-to-start includes the wait
                    // for the first data. firstByte is still called if that read already hits end
                    // of stream.
                    var read = input.read(buffer)
                    firstByte()
                    // Bytes are added only while the test is running. The read that follows the
                    // stop is never counted.
                    while (read >= 0 && isRunning()) {
                        counter.addAndGet(read.toLong())
                        read = input.read(buffer)
                    }
                }
            } finally {
                // The connection is disconnected even when reading throws, and the IOException
                // still reaches transfer's handler.
                connection.disconnect()
            }
        }

    /**
     * POSTs one body after another on each thread, each streaming the config's chunk again and
     * again until it reaches UPLOAD_BODY_SIZE or the test time ends; a body counts once the server
     * has answered it within the test time, so data still buffered on the way is not counted as sent.
     */
    fun upload(item: TaskItem, config: SpeedTestConfig, threads: Int): SpeedMeasurement =
        transfer(item, threads, config.uploadTestDurationMs.toLong(), config.uploadMonitorIntervalMs.toLong(),
            config.pingConfig.uploadTrimPercentile) { counter, isRunning, firstByte ->
            val chunk = ByteArray(config.uploadChunkSize.coerceAtLeast(1)).also { Random().nextBytes(it) }
            // Each pass is a fresh POST, repeated until the test time ends.
            while (isRunning()) {
                val connection = uploadProviderFactory.open(
                    item.host, config.uploadTimeoutMs, config.uploadChunkingMethod, chunk.size
                )
                // sent counts the bytes of the current body only.
                var sent = 0L
                try {
                    // Closing the output stream through use ends the body before the response is
                    // read.
                    connection.outputStream.use { output ->
                        firstByte()
                        // Whole chunks are written, so a body can pass UPLOAD_BODY_SIZE. A
                        // 100000-byte chunk is written 3 times, giving 300000 bytes against a
                        // limit of 262144.
                        while (sent < UPLOAD_BODY_SIZE && isRunning()) {
                            output.write(chunk)
                            sent += chunk.size
                        }
                    }
                    // Reading the whole response waits until the server has taken the body.
                    connection.inputStream.use { it.readBytes() }
                } catch (e: IOException) {
                    // The connection is closed and the error rethrown, so transfer records this
                    // thread as failed.
                    connection.disconnect()
                    throw e
                }
                // A body still in flight when the test ended adds nothing to the counter.
                if (isRunning()) counter.addAndGet(sent)
            }
        }

    /**
     * Sends the item's packets at its target rate over the socket to its host and remote port and
     * collects the echoes. A packet carries the test id (8 bytes), its sequence number and the echo
     * factor; the server sends each packet back echoFactor times.
     */
    fun udp(item: UdpConfigItem, socket: DatagramSocket, waitMs: Int): UdpMeasurement = socket.use {
        val ip = hostResolver.resolve(item.url).ip
        // An empty resolved IP falls back to resolving the URL itself.
        val address = InetAddress.getByName(ip.ifEmpty { item.url })
        val count = item.numberPacketsToSend
        // A random id per test lets the receiver skip stray packets on the socket that belong to
        // any other test.
        val testId = Random().nextLong()
        // In both arrays, -1 marks a packet that was not sent or not echoed.
        val sent = LongArray(count) { -1L }
        val received = LongArray(count) { -1L }
        val started = System.nanoTime()
        // The receiver starts before the first send so that early echoes are caught.
        val receiver = Thread {
            // The buffer is at least the 16-byte header: 8 bytes of test id, 4 of sequence and 4
            // of echo factor.
            val buffer = ByteArray(item.payloadLengthBytes.coerceAtLeast(HEADER_SIZE))
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // receive blocks until a packet arrives. A socket timeout or a closed socket
                    // throws an IOException, which ends the loop.
                    socket.receive(packet)
                    val data = ByteBuffer.wrap(packet.data, 0, packet.length)
                    // Packets shorter than the header, or carrying another test id, are ignored.
                    if (packet.length < HEADER_SIZE || data.long != testId) continue
                    val sequence = data.int
                    // Only the first echo of each packet is timed. Sequence numbers outside 0
                    // until count are ignored.
                    if (sequence in 0 until count && received[sequence] < 0) received[sequence] = elapsedSince(started)
                }
            } catch (e: IOException) {
                // the socket timed out after the last echo or was closed
            }
        }.apply { start() }
        // The gap is the bits per packet divided by the rate in kbit/s, in nanoseconds. A 100-byte
        // payload plus a 28-byte header is 1024 bits, and at 1024 kbit/s that gives 1000000 ns, or
        // 1 ms. Multiplying before dividing keeps the integer result exact.
        val intervalNanos = TimeUnit.MILLISECONDS.toNanos(1) *
            (item.payloadLengthBytes + item.packetHeaderSizeBytes) * 8 / item.targetSendRateKbps.coerceAtLeast(1)
        val payload = ByteArray(item.payloadLengthBytes.coerceAtLeast(HEADER_SIZE))
        for (sequence in 0 until count) {
            // Send times are set from the start, not from the previous send, so delays do not add
            // up. A packet that is already late goes out at once.
            val due = started + sequence * intervalNanos
            val wait = due - System.nanoTime()
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait)
            // Only the first 16 bytes are rewritten for each packet, and the rest of the payload
            // stays zero.
            ByteBuffer.wrap(payload).putLong(testId).putInt(sequence).putInt(item.echoFactor)
            sent[sequence] = elapsedSince(started)
            socket.send(DatagramPacket(payload, payload.size, address, item.remotePort))
        }
        // The receiver gets up to waitMs plus the socket timeout to collect late echoes. Leaving
        // socket.use then closes the socket, which ends a receiver that is still blocked.
        receiver.join(waitMs.toLong() + socket.soTimeout)
        UdpMeasurement(item.url, address.hostAddress ?: ip, count, sent.toList(), received.toList())
    }

    /**
     * Fetches the video resource for testLength ms, as a player streaming it would.
     */
    fun video(url: String, testLength: Long, timeoutMs: Int): VideoMeasurement {
        val host = hostOf(url)
        // The host is taken from the URL for resolution, and a new getter does each fetch.
        return videoResourceGetterFactory.create().fetch(url, testLength, timeoutMs, hostResolver.resolve(host))
    }

    /**
     * Runs one connection per thread for durationMs, sampling the byte count every monitor
     * interval. A connection that fails counts in failedThreads and adds no bytes after it failed.
     */
    private fun transfer(
        item: TaskItem,
        threads: Int,
        durationMs: Long,
        monitorIntervalMs: Long,
        trimPercentile: Int,
        connection: (AtomicLong, () -> Boolean, () -> Unit) -> Unit
    ): SpeedMeasurement {
        val started = System.nanoTime()
        // The value stays -1 until some connection signals. compareAndSet keeps the earliest
        // signal.
        val firstByteAt = AtomicLong(-1L)
        val running = AtomicBoolean(true)
        // At least one worker runs, even for 0 or a negative thread count.
        val counters = List(threads.coerceAtLeast(1)) { AtomicLong() }
        // Each worker's end time, in ms from the start. It stays 0 for a worker still running
        // after the join.
        val times = LongArray(counters.size)
        val failures = AtomicLong()
        val events = StringBuilder()
        val workers = counters.mapIndexed { index, counter ->
            Thread {
                try {
                    connection(counter, { running.get() }) { firstByteAt.compareAndSet(-1L, elapsedSince(started)) }
                } catch (e: IOException) {
                    // Errors raised after the stop are not counted, because ending the test can
                    // itself break connections.
                    if (running.get()) {
                        failures.incrementAndGet()
                        // Names are quoted and comma-joined, for example
                        // "SocketTimeoutException","ConnectException". The brackets added at the
                        // end turn this into a JSON array of strings.
                        synchronized(events) { events.append(if (events.isEmpty()) "" else ",").append('"').append(e.javaClass.simpleName).append('"') }
                    }
                }
                // The end time is recorded whether the connection finished or failed.
                times[index] = elapsedSince(started)
            }.apply { start() }
        }
        val intervalBytes = ArrayList<Long>()
        // The interval is at least 1 ms.
        val interval = monitorIntervalMs.coerceAtLeast(1L)
        var last = 0L
        while (elapsedSince(started) < durationMs && workers.any { it.isAlive }) {
            // The last sleep is cut to the remaining time. For 10000 ms at 3000 ms intervals, the
            // sleeps are 3000, 3000, 3000 and 1000, giving four samples.
            Thread.sleep(minOf(interval, (durationMs - elapsedSince(started)).coerceAtLeast(1L)))
            val total = counters.sumOf { it.get() }
            // Each sample is the growth of the total since the previous sample.
            intervalBytes.add(total - last)
            last = total
        }
        // Duration and bytes are read before the flag is cleared, so bytes moved during shutdown
        // are left out.
        val duration = elapsedSince(started)
        val bytes = counters.sumOf { it.get() }
        running.set(false)
        // The wait is at most 2 s per worker, and a worker still running after that is left
        // behind.
        workers.forEach { it.join(STOP_WAIT_MS) }
        // Resolving after the run keeps DNS time out of the measurement.
        val host = hostOf(item.host)
        return SpeedMeasurement(
            item.name, item.host, host, hostResolver.resolve(host).ip, firstByteAt.get(), duration, bytes,
            counters.map { it.get() }, times.toList(), intervalBytes, interval, trimPercentile,
            failures.get().toInt(), if (events.isEmpty()) null else "[$events]"
        )
    }

    private fun timeRequest(url: String, timeoutMs: Int): Float {
        val started = System.nanoTime()
        return try {
            // Opening sits inside the try, so a failure to connect also gives -1.
            val connection = networkClientFactory.open(url, timeoutMs)
            try {
                // The time is taken after responseCode has been read, so it covers connecting,
                // sending and waiting for the response status.
                connection.responseCode
                (System.nanoTime() - started) / 1_000_000f
            } finally {
                // The connection is released whether or not reading the status succeeded.
                connection.disconnect()
            }
        } catch (e: IOException) {
            -1f
        }
    }

    /**
     * A malformed URL throws MalformedURLException, an IOException, so a bare host without a
     * scheme is returned unchanged.
     */
    private fun hostOf(url: String): String = try {
        URL(url).host
    } catch (e: IOException) {
        url
    }

    /**
     * nanoTime is monotonic, so wall-clock changes do not affect the result, which is truncated to
     * whole milliseconds.
     */
    private fun elapsedSince(startNanos: Long): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)

    private companion object {
        // Read buffer for downloads: 16 KiB.
        const val BUFFER_SIZE = 16 * 1024
        // Target size of each upload body: 256 KiB.
        const val UPLOAD_BODY_SIZE = 256 * 1024
        // Test id, sequence number and echo factor, 8 + 4 + 4 bytes.
        const val HEADER_SIZE = 16
        // Longest wait for each worker after the stop.
        const val STOP_WAIT_MS = 2000L
    }
}
