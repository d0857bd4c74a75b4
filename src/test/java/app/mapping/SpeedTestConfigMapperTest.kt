/*
 * Feeds SpeedTestPlan values to SpeedTestConfigMapper and checks the mapped per-network values,
 * endpoints, mode and id. It also checks that an unknown test mode gives a blank result and one
 * crash report, recorded by a test reporter.
 */
package app.mapping

import app.common.crash.CrashReporter
import app.core.model.Endpoint
import app.core.model.SpeedTestPlan
import app.core.model.TestMode
import app.measurement.model.TaskItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpeedTestConfigMapperTest {

    /**
     * Only report messages are kept; initialise and log do nothing.
     */
    private val reports = mutableListOf<String>()
    private val mapper = SpeedTestConfigMapper(object : CrashReporter {
        override fun initialise(apiSecret: String) = Unit
        override fun log(message: String) = Unit
        override fun report(message: String, throwable: Throwable?) {
            reports.add(message)
        }
    })

    /**
     * Only the mode changes between tests; the plan id is 5 and there is one task item.
     */
    private fun plan(mode: String) = SpeedTestPlan(
        5L, SpeedTestPlan.TestConfig(null, null, listOf(TaskItem("http://a.test", "a", 2)), 20, 30, 40, 50, 60, 99, mode), 1, 1000L
    )

    @Test
    fun eachNetworkTypeGetsTheValueOfItsGeneration() {
        val result = mapper.mapTo(plan("background"))

        // Type 0 gets 99, types 1 and 2 get 20, types 3 and 8 get 30, and type 13 gets 40 from the
        // plan's values.
        assertEquals(
            listOf(99L, 20L, 20L, 30L, 30L, 40L),
            with(result) { listOf(valueForCellularType0, valueForCellularType1, valueForCellularType2, valueForCellularType3, valueForCellularType8, valueForCellularType13) }
        )
        // The task item becomes an endpoint of its URL and its third value, 2; its name "a" is
        // dropped.
        assertEquals(listOf(Endpoint("http://a.test", 2)), result.endpoints)
        assertNull(result.servers)
        // "background" maps to BACKGROUND, and the plan's first value, 5, becomes the id.
        assertEquals(TestMode.BACKGROUND to 5L, result.testMode to result.id)
    }

    @Test
    fun anUnknownTestModeGivesABlankResultAndAReport() {
        val result = mapper.mapTo(plan("turbo"))

        // For "turbo" the mapper gives id 0 and no endpoints, and reports the problem once.
        assertEquals(0L to null, result.id to result.endpoints)
        assertEquals(1, reports.size)
    }
}
