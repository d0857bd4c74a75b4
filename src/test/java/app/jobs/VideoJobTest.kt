/*
 * Runs a VideoJob, built directly, with two configured tests, one of them a hosted URL on a local
 * speed test server. It then checks that the single stored result is that hosted HD test, played
 * for at least the configured length.
 */
package app.jobs

import app.db.sqlite.ThrowingCrashReporter
import app.jobs.results.VideoResultRecord
import app.measure.callback.JobIdFactory
import app.measurement.model.VideoConfigItem
import app.storage.DateTimeRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.mobile.core.platform.device.video.VideoMeasurementResultMapper
import stub.speedtest.SpeedTestServerStub

@RunWith(RobolectricTestRunner::class)
class VideoJobTest {

    private val kit = JobKit()
    private val server = SpeedTestServerStub(8_000_000L, 8_000_000L)

    @After
    fun stop() = server.close()

    @Test
    fun streamsTheHostedVideoForTheTestLength() {
        val job = VideoJob(kit.testFactory, VideoMeasurementResultMapper(), DateTimeRepository(), kit.shared, ThrowingCrashReporter, JobIdFactory())
        // The URL asks the server for a large download body to stream as the hosted video.
        val url = "${server.baseUrl()}/download?bytes=100000000"
        val tests = listOf(VideoConfigItem(50, "SD", "99QCFOcv9uQ", "ExoPlayer-youtube"), VideoConfigItem(50, "HD", url, "ExoPlayer-hosted"))
        // The test length is 500, which the assertion below uses as the least test duration.
        val config = kit.config { it.copy(videoConfig = it.videoConfig.copy(testLength = 500, tests = tests)) }

        // Only one result comes back, and it is the hosted HD item, not the SD one listed first.
        val result = kit.run(job, config).results.single() as VideoResultRecord.VideoResultItem

        assertEquals(listOf(url, "HOSTED", "HD", "127.0.0.1"), listOf(result.resourceUsed, result.platformTested, result.requestedQuality, result.ip))
        // The test must run for at least the 500 test length and measure a bitrate between 1 and
        // 10,000,000 bps.
        assertTrue("${result.bitrate} bps over ${result.testDuration} ms", result.testDuration >= 500 && result.bitrate in 1..10_000_000L)
    }
}
