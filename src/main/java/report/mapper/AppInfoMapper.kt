package report.mapper

import app.jobs.results.AppState
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

/**
 * Maps an AppState into a key/value map; the input must be an AppState or the cast throws
 * ClassCastException.
 */
class AppInfoMapper : Mapper {
    override fun transform(input: Any): Any {
        val info = input as AppState
        val obj = java.util.HashMap<String, Any?>()
        obj.put("COHORT_ID", info.cohortId)
        obj.put("APP_VRS_CODE", info.appVersionCode)
        obj.put("DC_VRS_CODE", info.dcVersionCode)
        obj.put("DB_VRS_CODE", info.dbVersionCode)
        obj.put("ANDROID_VRS", info.androidVersion)
        obj.put("ANDROID_SDK", info.androidSdk)
        obj.put("CLIENT_VRS_CODE", info.clientVersionCode)
        obj.put("REPORT_CONFIG_REVISION", info.reportConfigRevision)
        obj.put("REPORT_CONFIG_ID", info.reportConfigId)
        obj.put("CONFIG_HASH", info.configHash)
        obj.put("TIME", info.time)
        // Roaming is reported as 1 or 0 rather than a boolean.
        obj.put("NETWORK_ROAMING", if (info.isNetworkRoaming) 1 else 0)
        // Permission keys are left out entirely when the value is null, unlike the keys above,
        // which are always present even if null.
        SdkUtils.putIfNotNull(obj, "PM_READ_PHONE_STATE", info.permissionReadPhoneState)
        SdkUtils.putIfNotNull(obj, "PM_ACCESS_FINE_LOCATION", info.permissionAccessFineLocation)
        SdkUtils.putIfNotNull(obj, "PM_ACCESS_COARSE_LOCATION", info.permissionAccessCoarseLocation)
        SdkUtils.putIfNotNull(obj, "PM_ACCESS_BACKGROUND_LOCATION", info.permissionAccessBackgroundLocation)
        return obj
    }
}
