package report.mapper

import app.measurement.model.DeviceInstallationInfo
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper
import org.json.JSONObject

/**
 * Translate measurement device info into a JSON representation.
 */
class DeviceInfoMapper : Mapper {

    /**
     * The input must be a DeviceInstallationInfo; any other type throws ClassCastException.
     */
    override fun transform(input: Any): JSONObject {
        val info = input as DeviceInstallationInfo
        val obj = JSONObject()
        obj.put("MODEL", info.model)
        obj.put("MANUFACTURER", info.manufacturer)
        obj.put("TOS_APP_VERSION_CODE", info.tosAppVersionCode)
        obj.put("PHONE_TYPE", info.phoneType)
        obj.put("TOS_TIME", info.tosTime)
        obj.put("CLIENT_CODE", info.clientCode)
        obj.put("DEVICE_ID", info.deviceId)
        obj.put("DEVICE_ID_TIME", info.deviceIdTime)
        obj.put("SERIAL", info.serial)
        obj.put("PACKAGE_NAME", info.packageName)
        obj.put("ANDROID_TARGET_SDK", info.androidTargetSdk)
        SdkUtils.putJsonIfNotNull(obj, "MANUFACTURER_CODE", info.manufacturerCode)
        SdkUtils.putJsonIfNotNull(obj, "TOS_NETWORK_ID", info.tosNetworkId)
        SdkUtils.putJsonIfNotNull(obj, "TOS_NETWORK_ID_SIM", info.tosNetworkIdSim)
        SdkUtils.putJsonIfNotNull(obj, "TYPE_ALLOCATION_CODE", info.typeAllocationCode)
        // Permissions go through permissionCode, so a granted permission is sent as 0, a denied
        // one as -1, and an unknown one omits the key.
        SdkUtils.putJsonIfNotNull(obj, "PM_READ_PHONE_STATE", permissionCode(info.hasPhoneStatePermission))
        SdkUtils.putJsonIfNotNull(obj, "PM_ACCESS_FINE_LOCATION", permissionCode(info.hasFineLocationPermission))
        SdkUtils.putJsonIfNotNull(obj, "PM_ACCESS_COARSE_LOCATION", permissionCode(info.hasCoarseLocationPermission))
        SdkUtils.putJsonIfNotNull(obj, "PM_ACCESS_BACKGROUND_LOCATION", permissionCode(info.hasBackgroundLocationPermission))
        // Feature flags are sent as 1 or 0 instead of booleans.
        obj.put("IS_CORE_ENABLED", if(info.isCoreEnabled) 1 else 0)
        obj.put("IS_SPEED_CELL_ENABLED", if(info.isSpeedCellEnabled) 1 else 0)
        obj.put("IS_SPEED_WIFI_ENABLED", if(info.isSpeedWifiEnabled) 1 else 0)
        obj.put("TOS_GOOGLE_PLAY_SERVICES_VERSION", info.googlePlayServicesVersion)
        SdkUtils.putJsonIfNotNull(obj, "TOS_SB_NETWORK_ID", info.sbNetworkId)
        SdkUtils.putJsonIfNotNull(obj, "TOS_NETWORK_NAME", info.networkOperatorName)
        SdkUtils.putJsonIfNotNull(obj, "TOS_NETWORK_NAME_SIM", info.simOperatorName)
        SdkUtils.putJsonIfNotNull(obj, "TOS_LATITUDE", info.latitude)
        SdkUtils.putJsonIfNotNull(obj, "TOS_LONGITUDE", info.longitude)
        // A missing phone count is sent as -1, so this key is always present despite
        // putJsonIfNotNull.
        SdkUtils.putJsonIfNotNull(obj, "PHONE_COUNT", info.phoneCount ?: -1)
        obj.put("SDK_GENERATION", info.sdkGeneration)
        return obj
    }

    /**
     * Returns the numeric code of application permissions.
     */
    fun permissionCode(permissionGranted: Boolean?): Int? {
        // Null stays null so the caller can drop the key; true maps to 0 and false to -1.
        return if (permissionGranted == null) null
        else if (permissionGranted) 0 else -1
    }
}
