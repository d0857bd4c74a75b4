/*
 * Flattens an AppState into a HashMap of report keys for version, cohort, config, time, roaming
 * and permission data. Values are copied as they stand, except roaming, which becomes an integer
 * flag. Permission entries go through SdkUtils.putIfNotNull, while every other entry uses a plain
 * put.
 */
package report.mapper

import app.jobs.results.AppState
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

class AppInfoMapper : Mapper {
    override fun transform(input: Any): Any {
        // The cast throws ClassCastException if transform receives anything other than an
        // AppState, so callers must pair this mapper with that type.
        val info = input as AppState
        val fields = java.util.HashMap<String, Any?>()
        fields.put("COHORT_ID", info.cohortId)
        fields.put("APP_VRS_CODE", info.appVersionCode)
        fields.put("DC_VRS_CODE", info.dcVersionCode)
        fields.put("DB_VRS_CODE", info.dbVersionCode)
        fields.put("ANDROID_VRS", info.androidVersion)
        fields.put("ANDROID_SDK", info.androidSdk)
        fields.put("CLIENT_VRS_CODE", info.clientVersionCode)
        fields.put("REPORT_CONFIG_REVISION", info.reportConfigRevision)
        fields.put("REPORT_CONFIG_ID", info.reportConfigId)
        fields.put("CONFIG_HASH", info.configHash)
        fields.put("TIME", info.time)
        // Roaming is reported as an integer, so true becomes 1 and false becomes 0.
        fields.put("NETWORK_ROAMING", if (info.isNetworkRoaming) 1 else 0)
        // Unlike the entries above, which a HashMap stores even when the value is null, the
        // permission entries go through SdkUtils.putIfNotNull.
        SdkUtils.putIfNotNull(fields, "PM_READ_PHONE_STATE", info.permissionReadPhoneState)
        SdkUtils.putIfNotNull(fields, "PM_ACCESS_FINE_LOCATION", info.permissionAccessFineLocation)
        SdkUtils.putIfNotNull(fields, "PM_ACCESS_COARSE_LOCATION", info.permissionAccessCoarseLocation)
        SdkUtils.putIfNotNull(fields, "PM_ACCESS_BACKGROUND_LOCATION", info.permissionAccessBackgroundLocation)
        return fields
    }
}
