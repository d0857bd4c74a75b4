/*
 * Runs a UdpJob, built directly, through the kit's task runner against a local UDP echo server.
 * The first test checks the stored results and per-packet timings for two tests. The second checks
 * that a config with UDP testing turned off ends the task at once with the job's no-tests error.
 */
package app.jobs

import app.db.sqlite.ThrowingCrashReporter
import app.jobs.results.UdpResult
import app.measure.callback.JobIdFactory
import app.measurement.model.UdpConfig
import app.measurement.model.UdpConfigItem
import app.storage.DateTimeRepository
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.mobile.core.platform.device.util.NetworkClientFactory
import stub.udp.UdpEchoServerStub

@RunWith(RobolectricTestRunner::class)
class UdpJobTest {

    private val kit = JobKit()
    private val echo = UdpEchoServerStub()

    @After
    fun stop() = echo.close()

    /**
     * The job is built here, not through the job factory, from the kit's shared dependencies.
     */
    private val job = UdpJob(
        kit.app, kit.testFactory, DateTimeRepository(), NetworkClientFactory(), kit.telephony, ThrowingCrashReporter,
        kit.shared, JobIdFactory()
    )

    /**
     * The packet count of 10, payload of 100 and echo factor of 2 asserted below come from this
     * item; only the name varies per test.
     */
    private fun test(name: String) = UdpConfigItem(2, 0, 10, 28, 100, echo.port(), 400, name, "127.0.0.1")

    @Test
    fun aTaskKeepsTheResultOfEachTestAndEveryPacketComesBackFromTheEchoServer() {
        // The boolean in UdpConfig switches UDP testing; true here, false in the disabled test.
        val config = kit.config { it.copy(udpConfig = UdpConfig(listOf(test("echo-a"), test("echo-b")), true, 0)) }

        val (stored, end) = kit.runTask(job, config)

        assertEquals("success", end)
        assertEquals(listOf("echo-a", "echo-b"), stored.map { (it as UdpResult).testName })
        stored.map { it as UdpResult }.forEach { result ->
            assertEquals(listOf(10, 100, 2f, "127.0.0.1"), listOf(result.packetsSent, result.payloadSize, result.echoFactor, result.ip))
            val received = JSONArray(result.receivedTimes)
            assertEquals(10, received.length())
            // Index by index, each packet's receive time is at or after its send time, so every
            // packet was sent before it was echoed.
            assertTrue((0 until 10).all { received.getLong(it) >= JSONArray(result.sentTimes).getLong(it) })
        }
    }

    @Test
    fun aTaskWhoseUdpTestIsDisabledEndsAtOnceWithItsError() {
        val config = kit.config { it.copy(udpConfig = UdpConfig(listOf(test("echo-a")), false, 0)) }

        // The whole run is compared at once: nothing stored and ERROR_NO_TESTS as the end state.
        assertEquals(emptyList<Any>() to UdpJob.ERROR_NO_TESTS, kit.runTask(job, config))
    }
}
