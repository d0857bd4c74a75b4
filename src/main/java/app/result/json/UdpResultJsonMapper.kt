/*
 * Converts UdpResult to and from JSONObject on top of JsonMapperBase. Both directions use the same
 * keys. Fields that are always present go through plain get and put, while nullable strings go
 * through SdkUtils helpers on both sides. Renaming a key therefore means changing it in fromJson
 * and toJson together.
 */
package app.result.json

import app.jobs.results.UdpResult
import app.sdk.util.SdkUtils
import org.json.JSONObject

internal class UdpResultJsonMapper : JsonMapperBase<UdpResult>() {
    /**
     * The get calls throw JSONException when their key is missing, so a record without packets
     * sent, payload size, target rate, network flag or test name cannot be read.
     */
    override fun fromJson(input: JSONObject): UdpResult {
        val header = readHeader(input)
        // The echo factor falls back to 0 when getFloatOrNull yields null, so an absent factor
        // reads back as 0 rather than failing.
        return UdpResult(
                id = header.id,
                taskId = header.taskId,
                taskName = header.taskName,
                jobType = header.jobType,
                dataEndpoint = header.dataEndpoint,
                timeOfResult = header.timeOfResult,
                packetsSent = input.getInt("JOB_RESULT_PACKETS_SENT"),
                payloadSize = input.getInt("JOB_RESULT_PAYLOAD_SIZE"),
                targetSendKbps = input.getInt("JOB_RESULT_TARGET_SEND_KBPS"),
                echoFactor = SdkUtils.getFloatOrNull(input, "JOB_RESULT_ECHO_FACTOR") ?: 0F,
                providerName = SdkUtils.getStringOrNull(input, "JOB_RESULT_PROVIDER_NAME"),
                ip = SdkUtils.getStringOrNull(input, "JOB_RESULT_IP"),
                host = SdkUtils.getStringOrNull(input, "JOB_RESULT_HOST"),
                sentTimes = SdkUtils.getStringOrNull(input, "JOB_RESULT_SENT_TIMES"),
                receivedTimes = SdkUtils.getStringOrNull(input, "JOB_RESULT_RECEIVED_TIMES"),
                traffic = SdkUtils.getStringOrNull(input, "JOB_RESULT_TRAFFIC"),
                networkChanged = input.getBoolean("JOB_RESULT_NETWORK_CHANGED"),
                events = SdkUtils.getStringOrNull(input, "JOB_RESULT_EVENTS"),
                testName = input.getString("JOB_RESULT_TEST_NAME"))
    }

    /**
     * baseToJson supplies the header part; the UDP fields below are added to that same object,
     * which is then returned.
     */
    override fun toJson(input: UdpResult): JSONObject {
        val json = super.baseToJson(input)
        json.put("JOB_RESULT_PACKETS_SENT", input.packetsSent)
        json.put("JOB_RESULT_PAYLOAD_SIZE", input.payloadSize)
        json.put("JOB_RESULT_TARGET_SEND_KBPS", input.targetSendKbps)
        json.put("JOB_RESULT_ECHO_FACTOR", input.echoFactor)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_PROVIDER_NAME", input.providerName)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_IP", input.ip)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_HOST", input.host)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_SENT_TIMES", input.sentTimes)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_RECEIVED_TIMES", input.receivedTimes)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_TRAFFIC", input.traffic)
        json.put("JOB_RESULT_NETWORK_CHANGED", input.networkChanged)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_EVENTS", input.events)
        json.put("JOB_RESULT_TEST_NAME", input.testName)
        return json
    }
}
