/*
 * Converts a LatencySummary, with its list of per-endpoint HttpResult entries, to and from JSON.
 * toJson adds the header through baseToJson, then an array built by httpResultToJson. fromJson
 * reads the header, then rebuilds each element of that array with httpResultFromJson, keeping the
 * array order.
 */
package app.result.json

import app.jobs.results.HttpResult
import app.jobs.results.LatencySummary
import app.sdk.util.SdkUtils
import app.sdk.util.getIntIfKeyPresent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores a latency job's result: each endpoint's statistics and raw samples as one object of the
 * JOB_RESULT_HTTP_RESULTS array, in measuring order. Unreliable and events are written only when
 * known and come back null when absent.
 */
internal class LatencySummaryJsonMapper : JsonMapperBase<LatencySummary>() {
    override fun fromJson(input: JSONObject): LatencySummary {
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        // getJSONArray throws JSONException if the array is absent. toJson always writes it, even
        // as [] for an empty list.
        val results = input.getJSONArray("JOB_RESULT_HTTP_RESULTS")
        // The arguments are positional, so this order must match LatencySummary's constructor:
        // header, unreliable, events, results.
        return LatencySummary(
            id, taskId, taskName, jobType, dataEndpoint, timeOfResult,
            input.getIntIfKeyPresent("JOB_RESULT_UNRELIABLE"),
            SdkUtils.getStringOrNull(input, "JOB_RESULT_EVENTS"),
            (0 until results.length()).map { httpResultFromJson(results.getJSONObject(it)) }
        )
    }

    override fun toJson(input: LatencySummary): JSONObject {
        val json = baseToJson(input).put("JOB_RESULT_HTTP_RESULTS", JSONArray(input.results.map(::httpResultToJson)))
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_UNRELIABLE", input.unreliable)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_EVENTS", input.events)
        return json
    }

    private fun httpResultFromJson(json: JSONObject): HttpResult {
        val samples = json.getJSONArray("JOB_RESULT_RESULTS")
        // Mean, median and success ratio are read as doubles and narrowed to Float, while min, max
        // and count are ints. Every key here is required.
        return HttpResult(
            name = json.getString("JOB_RESULT_NAME"),
            url = json.getString("JOB_RESULT_URL"),
            host = json.getString("JOB_RESULT_HOST"),
            mean = json.getDouble("JOB_RESULT_MEAN").toFloat(),
            median = json.getDouble("JOB_RESULT_MEDIAN").toFloat(),
            min = json.getInt("JOB_RESULT_MIN"),
            max = json.getInt("JOB_RESULT_MAX"),
            count = json.getInt("JOB_RESULT_COUNT"),
            fullResults = json.getString("JOB_RESULT_FULL_RESULTS"),
            ip = json.getString("JOB_RESULT_IP"),
            successRatio = json.getDouble("JOB_RESULT_SUCCESS_RATIO").toFloat(),
            results = (0 until samples.length()).map { samples.getDouble(it).toFloat() }
        )
    }

    /**
     * The float statistics are put as JSON numbers. JSONArray(result.results) stores the samples,
     * which httpResultFromJson reads back one element at a time with getDouble.
     */
    private fun httpResultToJson(result: HttpResult): JSONObject = JSONObject()
        .put("JOB_RESULT_NAME", result.name)
        .put("JOB_RESULT_URL", result.url)
        .put("JOB_RESULT_HOST", result.host)
        .put("JOB_RESULT_MEAN", result.mean)
        .put("JOB_RESULT_MEDIAN", result.median)
        .put("JOB_RESULT_MIN", result.min)
        .put("JOB_RESULT_MAX", result.max)
        .put("JOB_RESULT_COUNT", result.count)
        .put("JOB_RESULT_FULL_RESULTS", result.fullResults)
        .put("JOB_RESULT_IP", result.ip)
        .put("JOB_RESULT_SUCCESS_RATIO", result.successRatio)
        .put("JOB_RESULT_RESULTS", JSONArray(result.results))
}
