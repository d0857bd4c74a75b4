/*
 * Runs an UploadSpeedJob, built directly, against a local speed test server for a short timed
 * upload. The test then checks the single result's identity fields and that the measured speed
 * falls in a bounded range.
 */
package app.jobs

import app.db.sqlite.ThrowingCrashReporter
import app.jobs.results.UploadResult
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
import stub.speedtest.SpeedTestServerStub

@RunWith(RobolectricTestRunner::class)
class UploadSpeedJobTest {

    private val kit = JobKit()
    /**
     * The server is closed after each test so its port is released.
     */
    private val server = SpeedTestServerStub(8_000_000L, 8_000_000L)

    @After
    fun stop() = server.close()

    @Test
    fun uploadsInChunksAndCountsWhatTheServerReceivedWithinTheTestTime() {
        val job = UploadSpeedJob(
            kit.app, kit.testFactory, SpeedTestConfigMapper(ThrowingCrashReporter), LatencyResultConverter(), kit.shared,
            kit.telephony, kit.locator.networkStateRepository(), DateTimeRepository(), kit.switcher, ThrowingCrashReporter,
            JobIdFactory()
        )
        val config = kit.config { measurement ->
            measurement.copy(speedTestConfig = measurement.speedTestConfig.let {
                // The test runs for 2,000 ms with one thread, checks progress every 100 ms, and
                // has no latency delay. Its single upload target is the server's /upload path,
                // named "stub".
                it.copy(uploadTestDurationMs = 2_000, uploadMonitorIntervalMs = 100, uploadThreads = 1,
                    latencyDelayMs = 0, pingConfig = it.pingConfig.copy(uploadItems = listOf(TaskItem("${server.baseUrl()}/upload", "stub", 0))))
            })
        }

        val result = kit.run(job, config).results.single() as UploadResult

        // The name, host, thread count and unreliability come straight from the config above and
        // the loopback server.
        assertEquals(listOf("stub", "127.0.0.1", 1, 0), listOf(result.uploadCdnName, result.uploadHost, result.uploadThreadCount, result.uploadUnreliability))
        // 8,000 kbps for 2 s is several 256 KB bodies; what a socket's send buffer holds is not counted
        assertTrue("${result.uploadSpeed} kbps", result.uploadSpeed in 4_001..8_000)
    }
}
