/*
 * Flattens a LatencySummary into a HashMap. The two summary fields come first, followed by a block
 * of numbered keys for each entry in results. Every entry goes through SdkUtils.putIfNotNull, and
 * the key names come from latencyKey.
 */
package report.mapper

import app.jobs.results.LatencySummary
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

class HttpLatencyMapper : Mapper {
    override fun transform(input: Any): Any {
        val info = input as LatencySummary
        val fields = java.util.HashMap<String, Any?>()
        SdkUtils.putIfNotNull(fields, "SP_LAT_UNRELIABLE", info.unreliable)
        SdkUtils.putIfNotNull(fields, "SP_LAT_EVENTS", info.events)

        // An entry's position in info.results sets its key number. The first entry's mean goes
        // under SP_HTTP_LAT_0_MEAN and the second's under SP_HTTP_LAT_1_MEAN, so reordering
        // results renumbers them.
        for ((i, point) in info.results.withIndex()) {
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_NAME"), point.name)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_URL"), point.url)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_MEAN"), point.mean)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_MEDIAN"), point.median)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_SUCC"), point.successRatio)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_MAX"), point.max)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_MIN"), point.min)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_FULL"), point.fullResults)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_NR"), point.count)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_IP"), point.ip)
            SdkUtils.putIfNotNull(fields, latencyKey(i,"_HOST"), point.host)
        }
        return fields
    }

    /**
     * The suffix is appended directly after the index, so callers include the underscore:
     * latencyKey(2, "_URL") gives SP_HTTP_LAT_2_URL.
     */
    fun latencyKey(i: Int, suffix: String): String {
        return "SP_HTTP_LAT_$i$suffix"
    }
}
