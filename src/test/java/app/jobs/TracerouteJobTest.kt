/*
 * Each test runs the TRACEROUTE job through the kit's task runner with a traceroute config set in
 * trace, then casts every stored result to TracerouteResult and checks its hops, endpoint, address
 * and events.
 */
package app.jobs

import app.jobs.results.TracerouteResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The TRACEROUTE job as the job factory builds it, over the native stand-in in stubs/, run by a
 * task executor against loopback destinations, with waits that a loopback answer always meets.
 */
@RunWith(RobolectricTestRunner::class)
class TracerouteJobTest {

    private val kit = JobKit()

    private fun trace(vararg dest: String): List<TracerouteResult> {
        val config = kit.config {
            // A hop interval of 0 means no delay between hops; the other values set how many tries
            // a hop gets and how many hits it needs.
            it.copy(traceRouteConfig = it.traceRouteConfig.copy(dest = dest.toList(), maxtries = 3, minHitCount = 2, hopInterval = 0, icmpTimeout = 5000))
        }
        val (stored, end) = kit.runTask(JobFactory(kit.locator).createJobByName(JobType.TRACEROUTE.name)!!, config)
        // The task ends in "success" even for a host that does not resolve; that failure is
        // recorded in the result's events.
        assertEquals("success", end)
        return stored.map { it as TracerouteResult }
    }

    @Test
    fun eachDestinationKeepsItsRouteOfOneLoopbackHop() {
        // One result is stored for each destination, in the order given.
        val results = trace("127.0.0.1", "127.0.0.2")

        assertEquals(listOf("127.0.0.1", "127.0.0.2"), results.map { it.endpoint })
        results.forEach { result ->
            val hop = result.hops!!.getJSONObject(0)
            // The route is exactly one hop, numbered 1, whose IP is the destination itself, with
            // two round-trip times.
            assertEquals(listOf(1, 1, result.endpoint, 2), listOf(result.hops!!.length(), hop.getInt("hop"), hop.getString("ip"), hop.getJSONArray("rtt").length()))
            // A literal address needs no lookup, so the resolved address equals the endpoint as
            // given.
            assertEquals(result.endpoint, result.ipAddress)
        }
    }

    @Test
    fun aDestinationThatDoesNotResolveKeepsTheErrorAndNoHops() {
        // A name that cannot resolve still gives one result, with no hops and only START then
        // ERROR events.
        val result = trace("no-such-host.invalid").single()

        assertEquals(0, result.hops!!.length())
        val events = (0 until result.events!!.length()).map { result.events!!.getJSONObject(it).getString("name") }
        assertEquals(listOf("START", "ERROR"), events)
    }
}
