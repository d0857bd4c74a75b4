/*
 * Runs DownloadSpeedJob against a local speed test stub. Given a refused endpoint first and the
 * stub second, the result must come from the stub over two connections, with the host kept in
 * shared job data under task 7. Given only the refused endpoint, the job must report an error and
 * no result.
 */
package app.jobs

import app.jobs.results.SpeedDownloadResult
import app.db.sqlite.ThrowingCrashReporter
import app.mapping.SpeedTestConfigMapper
import app.measure.callback.JobIdFactory
import app.measurement.model.TaskItem
import app.storage.DateTimeRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import report.mapper.LatencyResultConverter
import sdk.mobile.core.data.speed.SpeedMeasurementResultMapper
import stub.speedtest.SpeedTestServerStub

@RunWith(RobolectricTestRunner::class)
class DownloadSpeedJobTest {

    private val kit = JobKit()
    private val server = SpeedTestServerStub(40_000_000L, 40_000_000L)

    /**
     * Each test instance starts its own stub, and this closes it after the test.
     */
    @After
    fun stop() = server.close()

    /**
     * Built from the kit's parts, so the shared store the job writes to is the one the test reads
     * the host from.
     */
    private val job = DownloadSpeedJob(
        kit.app, kit.testFactory, SpeedTestConfigMapper(ThrowingCrashReporter), LatencyResultConverter(),
        SpeedMeasurementResultMapper(DateTimeRepository()), kit.shared, kit.telephony,
        kit.locator.networkStateRepository(), kit.switcher, JobIdFactory()
    )

    /**
     * Sets a 600 ms download with 100 ms monitoring, two threads and no latency delay, and
     * replaces the download endpoints with the given ones, in order.
     */
    private fun config(vararg items: TaskItem) = kit.config { measurement ->
        measurement.copy(speedTestConfig = measurement.speedTestConfig.let {
            it.copy(downloadTestDurationMs = 600, downloadMonitorIntervalMs = 100, downloadThreads = 2, latencyDelayMs = 0,
                pingConfig = it.pingConfig.copy(downloadItems = items.toList()))
        })
    }

    @Test
    fun downloadsFromTheAnsweringServerOverTwoConnections() {
        // Nothing listens on loopback port 1, so connecting is refused at once.
        val refused = TaskItem("http://127.0.0.1:1/closed", "closed", 0)

        val result = kit.run(job, config(refused, TaskItem("${server.baseUrl()}/download?bytes=100000000", "stub", 1)))
            .results.single() as SpeedDownloadResult

        // cdn is the answering endpoint's name, host and ip are both loopback where the stub
        // listens, and threadCount follows downloadThreads.
        assertEquals(listOf("stub", "127.0.0.1", "127.0.0.1", 2), listOf(result.cdn, result.host, result.ip, result.threadCount))
        // The speed bound is wide because loopback throughput varies; the message shows speed and
        // size on failure.
        assertTrue("${result.speed} kbps from ${result.size} bytes", result.size > 0 && result.speed in 1..90_000L)
        // Task 7 is the task id that kit.run executes the job under.
        assertEquals("127.0.0.1", kit.shared.getHost(7L))
    }

    @Test
    fun withNoServerAnsweringNothingIsDownloaded() {
        val reported = kit.run(job, config(TaskItem("http://127.0.0.1:1/closed", "closed", 0)))

        // The error must be the job's ERROR_NO_SERVER constant.
        assertEquals(listOf(DownloadSpeedJob.ERROR_NO_SERVER), reported.errors)
        assertEquals(0, reported.results.size)
    }
}
