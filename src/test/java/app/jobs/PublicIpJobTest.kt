/*
 * Runs the PUBLIC_IP job, built by name from the job factory, against a local IP echo server. It
 * checks the address the job reports and what the device public IP repository holds afterwards,
 * with collection switched on or off in the config passed to each run.
 */
package app.jobs

import app.jobs.results.NetworkIps
import app.measurement.model.PublicIp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.ipecho.IpEchoStub

@RunWith(RobolectricTestRunner::class)
class PublicIpJobTest {
    private val kit = JobKit()
    private val echo = IpEchoStub()
    private val factory = JobFactory(kit.locator)
    private val ips = factory.devicePublicIpRepository

    init {
        // Kotlin runs this block after the fields above, so the echo server already has a URL to
        // store as the lookup address.
        TestJobs.storeConfig(kit.locator) { it.copy(backgroundConfig = it.backgroundConfig.copy(ipLookupUrl = echo.url())) }
    }

    @After
    fun tearDown() = echo.close()

    private fun run(collect: Boolean) = kit.run(
        factory.createJobByName("PUBLIC_IP")!!,
        kit.config { it.copy(backgroundConfig = it.backgroundConfig.copy(ipCollectionEnabled = collect)) }
    ).results.single() as NetworkIps

    @Test
    fun reportsAndKeepsTheAddressTheEchoServiceSees() {
        assertEquals("127.0.0.1", run(collect = true).publicIp)
        assertEquals("127.0.0.1", ips.getLastPublicIp()?.ip)
    }

    @Test
    fun withCollectionOffTheKeptAddressIsDropped() {
        // An address is saved before the run, so the test shows that a run with collection off
        // removes it rather than just not writing one.
        ips.savePublicIp(PublicIp(1, "198.51.100.1", 1000L))

        assertNull(run(collect = false).publicIp)
        assertNull(ips.getLastPublicIp())
    }
}
