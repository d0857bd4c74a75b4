/*
 * Runs NETWORK_CHANGE with the background config's IP lookup aimed at a local echo stub, then
 * checks the public IP kept by the factory's repository. With a validated network the address is
 * looked up and stored; without one, a stored address is cleared.
 */
package app.jobs

import app.measurement.model.PublicIp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.ipecho.IpEchoStub

@RunWith(RobolectricTestRunner::class)
class NetworkChangeJobTest {
    private val kit = JobKit()
    private val locator = kit.locator
    private val echo = IpEchoStub()
    private val factory = JobFactory(locator)
    /**
     * Taken from the same factory that builds the job, so the test reads the repository the job
     * writes.
     */
    private val ips = factory.devicePublicIpRepository

    @After
    fun tearDown() = echo.close()

    private fun run() = kit.run(factory.createJobByName("NETWORK_CHANGE")!!, kit.config())

    @Test
    fun aNewNetworkGetsItsPublicAddressLookedUpAgain() {
        TestJobs.storeConfig(locator) { it.copy(backgroundConfig = it.backgroundConfig.copy(ipLookupUrl = echo.url())) }
        TestJobs.validateActiveNetwork(locator)

        run()

        // The address stored from the lookup must be the loopback address the stub is reached on.
        assertEquals("127.0.0.1", ips.getLastPublicIp()?.ip)
    }

    @Test
    fun withoutAValidatedNetworkTheOldAddressIsDropped() {
        TestJobs.storeConfig(locator) { it.copy(backgroundConfig = it.backgroundConfig.copy(ipLookupUrl = echo.url())) }
        // Saves an address while no network is validated; the run must then drop it.
        ips.savePublicIp(PublicIp(1, "198.51.100.1", 1000L))

        run()

        assertNull(ips.getLastPublicIp())
    }
}
