package app.measurement.model

/**
 * 封装设备安装信息的数据类。
 * 包括设备信息、配置id、权限状态等。
 */
data class DeviceInstallationInfo(
    val model: String,
    val manufacturer: String,
    val manufacturerCode: String?,
    val tosAppVersionCode: String,
    val phoneType: String,
    val tosNetworkId: String?,
    val tosNetworkIdSim: String?,
    val tosTime: String,
    val clientCode: String,
    val deviceId: String?,
    val deviceIdTime: String,
    val serial: String,
    val typeAllocationCode: String?,
    val configId: String,
    val packageName: String,
    val androidTargetSdk: String,
    val hasPhoneStatePermission: Boolean?,
    val hasFineLocationPermission: Boolean?,
    val hasCoarseLocationPermission: Boolean?,
    val hasBackgroundLocationPermission: Boolean?,
    val isCoreEnabled: Boolean,
    val isSpeedCellEnabled: Boolean,
    val isSpeedWifiEnabled: Boolean,
    val sbNetworkId: String?,
    val googlePlayServicesVersion: Int,
    val latitude: Double?,
    val longitude: Double?,
    val networkOperatorName: String?,
    val simOperatorName: String?,
    val phoneCount: Int?,
    val sdkGeneration: Int,
)
