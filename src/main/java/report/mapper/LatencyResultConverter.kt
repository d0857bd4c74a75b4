/*
 * Converts between HttpResult and LatencyResult.Sample. toSample copies an HttpResult's endpoint
 * data and raw results into a Sample. toResult turns a Sample back into an HttpResult by computing
 * minimum, median, maximum, count, success ratio and a formatted list from its raw results.
 * Statistics that need at least one result fall back to -1 when the list is empty.
 */
package report.mapper

import app.jobs.results.HttpResult
import app.measurement.mapper.EntityMapper
import app.speedtest.latency.LatencyResult
import app.speedtest.util.MathUtils
import java.util.Collections
import org.json.JSONArray

class LatencyResultConverter : EntityMapper {

    override fun toSample(input: Any): Any {
        val info = input as HttpResult
        // Only the raw results are carried over, and toResult recomputes every statistic from
        // them.
        return LatencyResult.Sample(info.name, info.url, info.host, info.ip, info.results)
    }

    override fun toResult(input: Any): Any {
        val sample = input as LatencyResult.Sample
        val results: List<Float>? = sample.results
        // Smallest non-negative result, -1 when there is none
        var min: Float
        // For results [-1.0, 20.4, 15.6], min ends as 15.6, which Math.round later turns into 16.
        if (results != null && results.size != 0) {
            min = Float.MAX_VALUE
            for (value in results) {
                // Negative values are skipped; if every result is negative, min becomes -1 below.
                if (value >= 0.0f && value < min) {
                    min = value
                }
            }
            if (min == Float.MAX_VALUE) min = -1.0f
        } else {
            min = -1.0f
        }
        // Share of results above zero, -1 when there are no results
        var successRatio = -1.0f
        if (results != null && !results.isEmpty()) {
            var successes = 0.0f
            for (value in results) {
                if (value > 0.0f) {
                    successes += 1.0f
                }
            }
            // For results [0.0, 12.0, 30.0] the ratio is 2 / 3 ≈ 0.667, because a zero counts as a
            // failure.
            successRatio = successes / results.size
        }
        // Median is the 50th percentile, formatted by MathUtils. Max comes from Collections.max
        // and, unlike min, does not skip negative values. The full-results field is the formatted
        // list with spaces removed and wrapped in brackets, for example "[12,30]".
        return HttpResult(
            sample.endpoint.name,
            sample.endpoint.url,
            sample.host,
            sample.mean(),
            MathUtils.formatFloat(if (results != null && results.size != 0) LatencyResult.percentile(results, 50) else -1.0f),
            Math.round(min),
            Math.round(if (results != null && results.size != 0) Collections.max(results) else -1.0f),
            sample.results.size,
            "[" + MathUtils.formatList(sample.results, MathUtils.ValueFormatter())
                .replace(" ", "") + "]",
            sample.ip,
            successRatio,
            sample.results
        )
    }
}
