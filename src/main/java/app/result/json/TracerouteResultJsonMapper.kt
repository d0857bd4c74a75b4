/*
 * Maps TracerouteResult to and from JSONObject on top of JsonMapperBase. fromJson reads the shared
 * header with readHeader and then four traceroute keys. toJson adds those same keys, plus TIME, to
 * the base object.
 */
package app.result.json

import app.jobs.results.TracerouteResult
import app.sdk.util.SdkUtils
import org.json.JSONArray
import org.json.JSONObject

internal class TracerouteResultJsonMapper : JsonMapperBase<TracerouteResult>() {
    override fun fromJson(input: JSONObject): TracerouteResult {
        // Destructuring binds by position, so these six names depend on the order of the header
        // type's components, not on their names.
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        // optString returns a default instead of throwing when a key is missing, unlike the get
        // calls in the other mappers.
        val hops = input.optString("TRACEROUTE")
        val events = input.optString("TR_EVENTS")
        val endpoint = input.optString("TR_ENDPOINT")
        val ipAddress = input.optString("TR_IP_ADDRESS")

        return TracerouteResult(
            id,
            taskId,
            taskName,
            jobType,
            dataEndpoint,
            timeOfResult,
            JSONArray(hops),
            JSONArray(events),
            endpoint,
            ipAddress
        )
    }

    override fun toJson(input: TracerouteResult): JSONObject {
        val json = super.baseToJson(input)
        json.put("TIME", input.timeOfResult)
        SdkUtils.putJsonIfNotNull(json, "TRACEROUTE", input.hops)
        SdkUtils.putJsonIfNotNull(json, "TR_EVENTS", input.events)
        SdkUtils.putJsonIfNotNull(json, "TR_ENDPOINT", input.endpoint)
        SdkUtils.putJsonIfNotNull(json, "TR_IP_ADDRESS", input.ipAddress)
        return json
    }

}
