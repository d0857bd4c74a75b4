/*
 * Checks that JobResultGrouper makes one group of speed summaries per data endpoint, orders each
 * group by time, and flags the result built with an empty endpoint as discarded so that it is in
 * no group.
 */
package app.result.json

import app.jobs.results.SpeedSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JobResultGrouperTest {

    private fun result(id: Long, endpoint: String, time: Long) =
        SpeedSummary(id, 1L, "task", "DOWNLOAD_SPEED", endpoint, time)

    @Test
    fun groupsByEndpointInTimeOrderAndDiscardsResultsWithoutOne() {
        val late = result(1, "https://a.test", 300)
        val early = result(2, "https://a.test", 100)
        val other = result(3, "https://b.test", 200)
        val orphan = result(4, "", 50)

        // The input order is late, other, orphan, early, so the early-then-late order checked
        // below must come from sorting by time (100 before 300), not from input order.
        val groups = JobResultGrouper().map(listOf(late, other, orphan, early)).associateBy { it.dataEndpoint }

        assertEquals(setOf("https://a.test", "https://b.test"), groups.keys)
        assertEquals(listOf(early, late), groups.getValue("https://a.test").jobResults)
        assertEquals(listOf(other), groups.getValue("https://b.test").jobResults)
        assertTrue(orphan.isDiscarded)
        assertFalse(late.isDiscarded)
    }
}
