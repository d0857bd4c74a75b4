/*
 * Runs LatencyJob over two endpoints, one refused and one answered by a local stub, with three
 * pings each and no delay. It checks the single LatencySummary: results keep the endpoints' order,
 * and the refused endpoint keeps its place with no successes.
 */
package app.jobs

import app.db.sqlite.ThrowingCrashReporter
import app.jobs.results.LatencySummary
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
class LatencyJobTest {

    private val kit = JobKit()
    private val server = SpeedTestServerStub(8_000_000L, 8_000_000L)

    @After
    fun stop() = server.close()

    @Test
    fun aRefusedEndpointKeepsItsPlaceWithoutSuccesses() {
        val job = LatencyJob(
            kit.app, kit.testFactory, kit.locator.networkStateRepository(), kit.telephony, SpeedTestConfigMapper(ThrowingCrashReporter),
            LatencyResultConverter(), kit.shared, DateTimeRepository(), kit.switcher, ThrowingCrashReporter, JobIdFactory()
        )
        // Nothing listens on loopback port 1, so each ping to it is refused.
        val items = listOf(TaskItem("http://127.0.0.1:1/", "refused", 0), TaskItem("${server.baseUrl()}/ping", "stub", 1))
        val config = kit.config { measurement ->
            measurement.copy(speedTestConfig = measurement.speedTestConfig.let {
                it.copy(latencyCount = 3, latencyDelayMs = 0, pingConfig = it.pingConfig.copy(latencyItems = items))
            })
        }

        // single fails unless the job reported exactly one result.
        val summary = kit.run(job, config).results.single() as LatencySummary

        val (refused, answered) = summary.results
        // The refused endpoint still counts its three attempts, with success ratio 0 and -1 for
        // median and min.
        assertEquals(listOf("refused", 0f, -1f, -1, 3), listOf(refused.name, refused.successRatio, refused.median, refused.min, refused.count))
        assertEquals(listOf("stub", 1f, 3), listOf(answered.name, answered.successRatio, answered.count))
        // Loopback timings vary, so only their range and order are checked.
        assertTrue(answered.median >= 0f && answered.min <= answered.max)
        // The job keeps the answering endpoint's address in the shared store under task 7.
        assertEquals("127.0.0.1", kit.shared.getIp(7L))
    }
}
