/*
 * Converts a ReflectionResult to and from its stored JSON, whose keys all carry the JOB_RESULT_
 * prefix. toJson writes the header and seven required keys, then the four optional ones through
 * putJsonIfNotNull. fromJson reads the header positionally and passes every other value by name,
 * so their order does not matter.
 */
package app.result.json

import app.jobs.results.ReflectionResult
import app.sdk.util.SdkUtils
import app.sdk.util.getIntIfKeyPresent
import org.json.JSONObject

/**
 * Stores a reflection job's result. The cohort and the config's revision, id and hash are written
 * only when known and come back null when absent; every other key is required.
 */
internal class ReflectionResultJsonMapper : JsonMapperBase<ReflectionResult>() {
    override fun fromJson(input: JSONObject): ReflectionResult {
        // The six header values are positional and must stay first, in Header's order.
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        // The getters must match the types toJson puts: the app and DC version codes and the SDK
        // are strings, the DB version is an int and the client version is a long.
        return ReflectionResult(
            id, taskId, taskName, jobType, dataEndpoint, timeOfResult,
            appVersionCode = input.getString("JOB_RESULT_APP_VERSION_CODE"),
            dcVersionCode = input.getString("JOB_RESULT_DC_VERSION_CODE"),
            dbVersionCode = input.getInt("JOB_RESULT_DB_VERSION_CODE"),
            androidVersion = input.getString("JOB_RESULT_ANDROID_VERSION"),
            androidSdk = input.getString("JOB_RESULT_ANDROID_SDK"),
            clientVersionCode = input.getLong("JOB_RESULT_CLIENT_VERSION_CODE"),
            cohortId = SdkUtils.getStringOrNull(input, "JOB_RESULT_COHORT_ID"),
            reportConfigRevision = input.getIntIfKeyPresent("JOB_RESULT_REPORT_CONFIG_REVISION"),
            reportConfigId = input.getIntIfKeyPresent("JOB_RESULT_REPORT_CONFIG_ID"),
            configHash = SdkUtils.getStringOrNull(input, "JOB_RESULT_CONFIG_HASH"),
            reflection = input.getString("JOB_RESULT_REFLECTION")
        )
    }

    override fun toJson(input: ReflectionResult): JSONObject {
        // JOB_RESULT_REFLECTION is read with getString in fromJson, so it has to be written in
        // this required chain.
        val json = baseToJson(input)
            .put("JOB_RESULT_APP_VERSION_CODE", input.appVersionCode)
            .put("JOB_RESULT_DC_VERSION_CODE", input.dcVersionCode)
            .put("JOB_RESULT_DB_VERSION_CODE", input.dbVersionCode)
            .put("JOB_RESULT_ANDROID_VERSION", input.androidVersion)
            .put("JOB_RESULT_ANDROID_SDK", input.androidSdk)
            .put("JOB_RESULT_CLIENT_VERSION_CODE", input.clientVersionCode)
            .put("JOB_RESULT_REFLECTION", input.reflection)
        // For a null value, putJsonIfNotNull leaves the key out; fromJson's getStringOrNull and
        // getIntIfKeyPresent then give null again.
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_COHORT_ID", input.cohortId)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_REPORT_CONFIG_REVISION", input.reportConfigRevision)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_REPORT_CONFIG_ID", input.reportConfigId)
        SdkUtils.putJsonIfNotNull(json, "JOB_RESULT_CONFIG_HASH", input.configHash)
        return json
    }
}
