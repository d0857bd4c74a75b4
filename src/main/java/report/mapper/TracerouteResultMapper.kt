/*
 * Flattens a TracerouteResult into report fields. TIME is always written, while hops and events
 * are turned into strings with toString and, like the endpoint and address, added through
 * putIfNotNull.
 */
package report.mapper

import app.jobs.results.TracerouteResult
import app.result.json.Mapper
import app.sdk.util.putIfNotNull

class TracerouteResultMapper : Mapper<TracerouteResult, Map<String, Any?>> {
    override fun map(input: TracerouteResult): Map<String, Any?> {
        return hashMapOf<String, Any?>().apply {
            put("TIME", input.time)
            putIfNotNull("TRACEROUTE", input.hops?.toString())
            putIfNotNull("TR_EVENTS", input.events?.toString())
            putIfNotNull("TR_ENDPOINT", input.endpoint)
            putIfNotNull("TR_IP_ADDRESS", input.ipAddress)
        }
    }
}
