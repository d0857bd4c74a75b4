/*
 * Checks how SpeedMeasurement derives its plain and trimmed speeds from per-interval values, and
 * when it flags a run as unreliable. The measurement helper fills the other constructor arguments
 * from the interval list.
 */
package sdk.mobile.core.data.test

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeedMeasurementTest {

    private fun measurement(intervals: List<Long>, trimPercentile: Int, failedThreads: Int = 0) = SpeedMeasurement(
        "stub", "http://a.test/f", "a.test", "192.0.2.1", 5L, intervals.size * 100L, intervals.sum(),
        listOf(intervals.sum()), listOf(intervals.size * 100L), intervals, 100L, trimPercentile, failedThreads, null
    )

    @Test
    fun theTrimmedSpeedDropsTheSlowestIntervals() {
        // The numbers agree with these sums: 3100 bytes over 400 gives 3100*8/400 = 62. Trimming
        // at 75 drops the slow 100 interval, which leaves 3000*8/300 = 80.
        val run = measurement(listOf(1000L, 100L, 1000L, 1000L), 75)

        assertEquals(Triple(62L, 80L, 0), Triple(run.speed, run.trimmedSpeed, run.unreliable))
    }

    @Test
    fun aFailedConnectionOrNoBytesMakeTheRunUnreliable() {
        assertEquals(listOf(1, 1), listOf(measurement(listOf(1000L), 100, 1).unreliable, measurement(emptyList(), 95).unreliable))
    }
}
