/*
 * Converts UploadResult to and from JSONObject on top of JsonMapperBase. fromJson reads the header
 * with readHeader and then seventeen upload keys, the same keys that toJson writes. Required
 * values use plain get and put. The last-time value, the size list, the times list and the events
 * are nullable and go through SdkUtils on both sides.
 */
package app.result.json

import app.jobs.results.UploadResult
import app.sdk.util.SdkUtils
import org.json.JSONObject

internal class UploadResultJsonMapper : JsonMapperBase<UploadResult>() {
    /**
     * A missing required key, such as upload_ip, makes its get call throw JSONException, and no
     * result is built.
     */
    override fun fromJson(input: JSONObject): UploadResult {
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        // Arguments are passed by position without names, so their order must match UploadResult's
        // constructor. Two adjacent Long values swapped here would still compile but would
        // exchange, say, speed and trimmed speed.
        return UploadResult(
            id,
            taskId,
            taskName,
            jobType,
            dataEndpoint,
            timeOfResult,
            input.getLong("upload_time_response"),
            input.getLong("upload_speed"),
            input.getLong("trimmed_upload_speed"),
            input.getLong("upload_file_size"),
            SdkUtils.getLongOrNull(input,"upload_last_time"),
            SdkUtils.getStringOrNull(input,"upload_file_sizes"),
            SdkUtils.getStringOrNull(input,"upload_times"),
            input.getString("upload_ip"),
            input.getString("upload_host"),
            input.getInt("upload_thread_count"),
            input.getString("upload_cdn_name"),
            input.getInt("upload_unreliability"),
            SdkUtils.getStringOrNull(input,"upload_events"),
            input.getInt("upload_monitor_type"),
            input.getLong("upload_speed_buffer"),
            input.getLong("upload_trimmed_speed_buffer"),
            input.getLong("upload_test_duration")


        )
    }

    override fun toJson(input: UploadResult): JSONObject {
        // Header fields come from baseToJson; the upload fields are added to that object in the
        // same order fromJson reads them.
        val json = super.baseToJson(input)
        json.put("upload_time_response", input.uploadTimeResponse)
        json.put("upload_speed", input.uploadSpeed)
        json.put("trimmed_upload_speed", input.trimmedUploadSpeed)
        json.put("upload_file_size", input.uploadFileSize)
        SdkUtils.putJsonIfNotNull(json, "upload_last_time", input.uploadLastTime)
        SdkUtils.putJsonIfNotNull(json,"upload_file_sizes",input.uploadFileSizes)
        SdkUtils.putJsonIfNotNull(json,"upload_times",input.uploadTimes)
        json.put("upload_ip", input.uploadIp)
        json.put("upload_host", input.uploadHost)
        json.put("upload_thread_count", input.uploadThreadCount)
        json.put("upload_cdn_name", input.uploadCdnName)
        json.put("upload_unreliability", input.uploadUnreliability)
        SdkUtils.putJsonIfNotNull(json,"upload_events",input.uploadEvents)
        json.put("upload_monitor_type", input.uploadMonitorType)
        json.put("upload_speed_buffer", input.uploadSpeedBuffer)
        json.put("upload_trimmed_speed_buffer", input.uploadTrimmedSpeedBuffer)
        json.put("upload_test_duration", input.uploadTestDuration)

        return json
    }
}
