/*
 * Converts an AppState result to and from the JSON kept in its job result row. toJson starts from
 * baseToJson's header and chains the version, SDK and roaming keys, then adds the optional ones.
 * fromJson destructures readHeader into the six leading constructor arguments and passes every
 * other value by name.
 */
package app.result.json

import app.jobs.results.AppState
import app.sdk.util.SdkUtils
import org.json.JSONObject

/**
 * Stores a daily job's result. Fields that may be unknown are written only when known and come
 * back null when absent; the others are required.
 */
internal class AppStateJsonMapper : JsonMapperBase<AppState>() {
    override fun fromJson(input: JSONObject): AppState {
        // Destructuring works because Header is a data class. The six values must stay in this
        // order to match AppState's first six parameters.
        val (id, taskId, taskName, jobType, dataEndpoint, timeOfResult) = readHeader(input)
        // A missing required key, such as APP_VRS_CODE or NETWORK_ROAMING, makes getLong,
        // getString, getInt or getBoolean throw JSONException, so the whole row cannot be read.
        // APP_VRS_CODE is read as a long but DC_VRS_CODE as a string, matching the types toJson
        // puts.
        return AppState(
            id, taskId, taskName, jobType, dataEndpoint, timeOfResult,
            cohortId = SdkUtils.getStringOrNull(input, "COHORT_ID"),
            appVersionCode = input.getLong("APP_VRS_CODE"),
            dcVersionCode = input.getString("DC_VRS_CODE"),
            dbVersionCode = input.getInt("DB_VRS_CODE"),
            androidVersion = input.getString("ANDROID_VRS"),
            androidSdk = input.getInt("ANDROID_SDK"),
            clientVersionCode = input.getLong("CLIENT_VRS_CODE"),
            reportConfigRevision = input.optIntOrNull("REPORT_CONFIG_REVISION"),
            reportConfigId = input.optIntOrNull("REPORT_CONFIG_ID"),
            configHash = SdkUtils.getStringOrNull(input, "CONFIG_HASH"),
            isNetworkRoaming = input.getBoolean("NETWORK_ROAMING"),
            permissionReadPhoneState = input.optBooleanOrNull("PM_READ_PHONE_STATE"),
            permissionAccessFineLocation = input.optBooleanOrNull("PM_ACCESS_FINE_LOCATION"),
            permissionAccessCoarseLocation = input.optBooleanOrNull("PM_ACCESS_COARSE_LOCATION"),
            permissionAccessBackgroundLocation = input.optBooleanOrNull("PM_ACCESS_BACKGROUND_LOCATION")
        )
    }

    override fun toJson(input: AppState): JSONObject {
        // baseToJson parses payload(), so the header keys are the same ones readHeader expects.
        // Each put returns the same JSONObject, so the chain fills one object.
        val json = baseToJson(input)
            .put("APP_VRS_CODE", input.appVersionCode)
            .put("DC_VRS_CODE", input.dcVersionCode)
            .put("DB_VRS_CODE", input.dbVersionCode)
            .put("ANDROID_VRS", input.androidVersion)
            .put("ANDROID_SDK", input.androidSdk)
            .put("CLIENT_VRS_CODE", input.clientVersionCode)
            .put("NETWORK_ROAMING", input.isNetworkRoaming)
        // A null value leaves its key out. fromJson then reads the absent key as null through
        // getStringOrNull or the opt helpers below.
        SdkUtils.putJsonIfNotNull(json, "COHORT_ID", input.cohortId)
        SdkUtils.putJsonIfNotNull(json, "REPORT_CONFIG_REVISION", input.reportConfigRevision)
        SdkUtils.putJsonIfNotNull(json, "REPORT_CONFIG_ID", input.reportConfigId)
        SdkUtils.putJsonIfNotNull(json, "CONFIG_HASH", input.configHash)
        SdkUtils.putJsonIfNotNull(json, "PM_READ_PHONE_STATE", input.permissionReadPhoneState)
        SdkUtils.putJsonIfNotNull(json, "PM_ACCESS_FINE_LOCATION", input.permissionAccessFineLocation)
        SdkUtils.putJsonIfNotNull(json, "PM_ACCESS_COARSE_LOCATION", input.permissionAccessCoarseLocation)
        SdkUtils.putJsonIfNotNull(json, "PM_ACCESS_BACKGROUND_LOCATION", input.permissionAccessBackgroundLocation)
        return json
    }

    /**
     * Returns null only when the key is absent. Because toJson omits null fields, absence is how a
     * null is stored.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key)) getInt(key) else null

    private fun JSONObject.optBooleanOrNull(key: String): Boolean? = if (has(key)) getBoolean(key) else null
}
