/*
 * Converts a SpeedDownloadResult to and from its stored JSON. toJson writes the header, nine
 * required keys and up to four optional ones. fromJson reads the header positionally and
 * everything else by parameter name.
 */
package app.result.json

import app.jobs.results.SpeedDownloadResult
import app.sdk.util.SdkUtils
import org.json.JSONObject

/**
 * Stores a download job's result. The total time, the per-file sizes and times and the events are
 * written only when known and come back null when absent; every other key is required.
 */
internal class SpeedDownloadResultJsonMapper : JsonMapperBase<SpeedDownloadResult>() {
    override fun fromJson(input: JSONObject): SpeedDownloadResult {
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        // Numeric values are read as longs, except threadCount and unreliable, which are ints.
        // Unlike in the latency result, unreliable is required here, and a missing required key
        // throws JSONException.
        return SpeedDownloadResult(
            id, taskId, taskName, jobType, dataEndpoint, timeOfResult,
            tts = input.getLong("JOB_RESULT_TTS"),
            speed = input.getLong("JOB_RESULT_SPEED"),
            speedTrimmed = input.getLong("JOB_RESULT_SPEED_TRIMMED"),
            size = input.getLong("JOB_RESULT_SIZE"),
            downloadTime = SdkUtils.getLongOrNull(input, "JOB_RESULT_DOWNLOAD_TIME"),
            fileSizes = SdkUtils.getStringOrNull(input, "JOB_RESULT_FILE_SIZES"),
            downloadTimes = SdkUtils.getStringOrNull(input, "JOB_RESULT_DOWNLOAD_TIMES"),
            cdn = input.getString("JOB_RESULT_CDN"),
            ip = input.getString("JOB_RESULT_IP"),
            host = input.getString("JOB_RESULT_HOST"),
            threadCount = input.getInt("JOB_RESULT_THREAD_COUNT"),
            unreliable = input.getInt("JOB_RESULT_UNRELIABLE"),
            events = SdkUtils.getStringOrNull(input, "JOB_RESULT_EVENTS")
        )
    }

    override fun toJson(input: SpeedDownloadResult): JSONObject {
        // Only the required keys are chained here. Each of them is read with a get method in
        // fromJson, so dropping one would make stored results unreadable.
        val json = baseToJson(input)
            .put("JOB_RESULT_TTS", input.tts)
            .put("JOB_RESULT_SPEED", input.speed)
            .put("JOB_RESULT_SPEED_TRIMMED", input.speedTrimmed)
            .put("JOB_RESULT_SIZE", input.size)
            .put("JOB_RESULT_CDN", input.cdn)
            .put("JOB_RESULT_IP", input.ip)
            .put("JOB_RESULT_HOST", input.host)
            .put("JOB_RESULT_THREAD_COUNT", input.threadCount)
            .put("JOB_RESULT_UNRELIABLE", input.unreliable)
        // downloadTime is a Long read back with getLongOrNull; the other three optional values are
        // strings read back with getStringOrNull.
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_DOWNLOAD_TIME", input.downloadTime)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_FILE_SIZES", input.fileSizes)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_DOWNLOAD_TIMES", input.downloadTimes)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_EVENTS", input.events)
        return json
    }
}
