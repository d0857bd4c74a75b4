/*
 * Checks that turning a latency sample into an HTTP result leaves the failed -1 value out of the
 * statistics but still counts it, and that turning the result back gives an equal sample.
 */
package report.mapper

import app.jobs.results.HttpResult
import app.speedtest.latency.LatencyResult
import org.junit.Assert.assertEquals
import org.junit.Test

class LatencyResultConverterTest {

    private val converter = LatencyResultConverter()

    @Test
    fun statisticsSkipFailedSamplesButCountThem() {
        val sample = LatencyResult.Sample("stub", "http://a.test/ping", "a.test", "192.0.2.1", listOf(12.5f, 0f, -1f, 30f))

        val result = converter.toResult(sample) as HttpResult

        // Worked through: the mean is (12.5+0+30)/3, the min is 0, and count and fullResults keep
        // all four values. The 0.5 success ratio is 2 of 4.
        assertEquals(
            listOf<Any>(42.5f / 3, 0f, 0, 30, 4, "[12.5,0,-1,30]", 0.5f),
            with(result) { listOf(mean, median, min, max, count, fullResults, successRatio) }
        )
        assertEquals(sample, converter.toSample(result))
    }
}
