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

    @Test
    fun everyPacketComesBackFromTheEchoServer() {
        val job = UdpJob(
            kit.app, kit.testFactory, DateTimeRepository(), NetworkClientFactory(), kit.telephony, ThrowingCrashReporter,
            kit.shared, JobIdFactory()
        )
        val test = UdpConfigItem(2, 0, 10, 28, 100, echo.port(), 400, "local-echo", "127.0.0.1")
        val config = kit.config { it.copy(udpConfig = UdpConfig(listOf(test), true, 0)) }

        val result = kit.run(job, config).results.single() as UdpResult

        assertEquals(listOf("local-echo", 10, 100, 2f, "127.0.0.1"), listOf(result.testName, result.packetsSent, result.payloadSize, result.echoFactor, result.ip))
        val received = JSONArray(result.receivedTimes)
        assertEquals(10, received.length())
        assertTrue((0 until 10).all { received.getLong(it) >= JSONArray(result.sentTimes).getLong(it) })
    }
}
