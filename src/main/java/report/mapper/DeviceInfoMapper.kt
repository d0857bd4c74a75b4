/*
 * Builds a JSONObject for a report from a DeviceInstallationInfo. Required fields are written with
 * put and optional ones with SdkUtils.putJsonIfNotNull. Boolean flags become 1 or 0. Nullable
 * permission flags are first turned into numeric codes by permissionCode, and only then handed to
 * putJsonIfNotNull.
 */
package report.mapper

import app.measurement.model.DeviceInstallationInfo
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper
import org.json.JSONObject

/**
 * Translate measurement device info into a JSON representation.
 */
class DeviceInfoMapper : Mapper {

    override fun transform(input: Any): JSONObject {
        // A non-DeviceInstallationInfo input fails this cast with ClassCastException.
        val info = input as DeviceInstallationInfo
        val json = JSONObject()
        // With org.json, put with a null value removes the key instead of storing null, so a null
        // in any of these plain puts leaves that key out of the output.
        json.put("MODEL", info.model)
        json.put("MANUFACTURER", info.manufacturer)
        json.put("TOS_APP_VERSION_CODE", info.tosAppVersionCode)
        json.put("PHONE_TYPE", info.phoneType)
        json.put("TOS_TIME", info.tosTime)
        json.put("CLIENT_CODE", info.clientCode)
        json.put("DEVICE_ID", info.deviceId)
        json.put("DEVICE_ID_TIME", info.deviceIdTime)
        json.put("SERIAL", info.serial)
        json.put("PACKAGE_NAME", info.packageName)
        json.put("ANDROID_TARGET_SDK", info.androidTargetSdk)
        SdkUtils.putJsonIfNotNull(json, "MANUFACTURER_CODE", info.manufacturerCode)
        SdkUtils.putJsonIfNotNull(json, "TOS_NETWORK_ID", info.tosNetworkId)
        SdkUtils.putJsonIfNotNull(json, "TOS_NETWORK_ID_SIM", info.tosNetworkIdSim)
        SdkUtils.putJsonIfNotNull(json, "TYPE_ALLOCATION_CODE", info.typeAllocationCode)
        // permissionCode maps true to 0, false to -1 and null to null, so putJsonIfNotNull
        // receives null only when the permission state is unknown.
        SdkUtils.putJsonIfNotNull(json, "PM_READ_PHONE_STATE", permissionCode(info.hasPhoneStatePermission))
        SdkUtils.putJsonIfNotNull(json, "PM_ACCESS_FINE_LOCATION", permissionCode(info.hasFineLocationPermission))
        SdkUtils.putJsonIfNotNull(json, "PM_ACCESS_COARSE_LOCATION", permissionCode(info.hasCoarseLocationPermission))
        SdkUtils.putJsonIfNotNull(json, "PM_ACCESS_BACKGROUND_LOCATION", permissionCode(info.hasBackgroundLocationPermission))
        // Each feature flag is sent as an integer, for example isCoreEnabled true becomes 1.
        json.put("IS_CORE_ENABLED", if(info.isCoreEnabled) 1 else 0)
        json.put("IS_SPEED_CELL_ENABLED", if(info.isSpeedCellEnabled) 1 else 0)
        json.put("IS_SPEED_WIFI_ENABLED", if(info.isSpeedWifiEnabled) 1 else 0)
        json.put("TOS_GOOGLE_PLAY_SERVICES_VERSION", info.googlePlayServicesVersion)
        SdkUtils.putJsonIfNotNull(json, "TOS_SB_NETWORK_ID", info.sbNetworkId)
        SdkUtils.putJsonIfNotNull(json, "TOS_NETWORK_NAME", info.networkOperatorName)
        SdkUtils.putJsonIfNotNull(json, "TOS_NETWORK_NAME_SIM", info.simOperatorName)
        SdkUtils.putJsonIfNotNull(json, "TOS_LATITUDE", info.latitude)
        SdkUtils.putJsonIfNotNull(json, "TOS_LONGITUDE", info.longitude)
        // The value passed here is never null, because a missing phoneCount is replaced with -1
        // first.
        SdkUtils.putJsonIfNotNull(json, "PHONE_COUNT", info.phoneCount ?: -1)
        json.put("SDK_GENERATION", info.sdkGeneration)
        return json
    }

    /**
     * Returns the numeric code of application permissions.
     */
    fun permissionCode(permissionGranted: Boolean?): Int? {
        // The null check comes first because permissionGranted is a nullable Boolean and cannot be
        // tested directly in the else branch.
        return if (permissionGranted == null) null
        else if (permissionGranted) 0 else -1
    }
}
