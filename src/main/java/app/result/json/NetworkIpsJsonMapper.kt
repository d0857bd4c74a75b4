/*
 * Converts a NetworkIps result to and from JSON. toJson adds PUBLIC_IP and LOCAL_IPS to the shared
 * header only when they are non-null, and fromJson reads each one back as null when its key is
 * absent.
 */
package app.result.json

import app.jobs.results.NetworkIps
import app.sdk.util.SdkUtils
import org.json.JSONObject

/**
 * Stores a public IP job's result: the header and whichever addresses it found.
 */
internal class NetworkIpsJsonMapper : JsonMapperBase<NetworkIps>() {
    override fun fromJson(input: JSONObject): NetworkIps {
        // The header keys are still required: readHeader throws JSONException if one is missing.
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        return NetworkIps(
            id, taskId, taskName, jobType, dataEndpoint, timeOfResult,
            SdkUtils.getStringOrNull(input, "PUBLIC_IP"),
            SdkUtils.getStringOrNull(input, "LOCAL_IPS")
        )
    }

    override fun toJson(input: NetworkIps): JSONObject {
        val json = baseToJson(input)
        SdkUtils.putJsonIfNotNull(json, "PUBLIC_IP", input.publicIp)
        SdkUtils.putJsonIfNotNull(json, "LOCAL_IPS", input.localIps)
        return json
    }
}
