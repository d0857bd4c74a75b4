package app.core.sdk.data.jobs.result

import app.measure.callback.JobResult

/**
 * One reading of the device's state: versions and config ids, then a group per source. A group
 * stays null when its source could not be read.
 */
data class TelemetrySnapshot(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val name: String,
    val androidSdk: Int? = null,
    val androidVrs: String? = null,
    val appVrsCode: Long? = null,
    val dcVrsCode: String? = null,
    val dbVrsCode: Int? = null,
    val reportConfigRevision: Int? = null,
    val reportConfigId: Int? = null,
    val configHash: String? = null,
    val cohortId: String? = null,
    val networkConnectionType: Int? = null,
    val cellsInfo: String? = null,
    val mobileData: MobileDataInfo? = null,
    val serviceState: ServiceStateInfo? = null,
    val permissionInfo: PermissionInfo? = null,
    val location: LocationInfo? = null,
    val locationState: LocationStateInfo? = null,
    val subscriptionInfo: SubscriptionDetails? = null,
    val esim: EsimInfo? = null,
    val telephony: TelephonyInfo? = null,
    val signalStrength: SignalStrengthInfo? = null,
    val display: DisplayInfo? = null,
    val appStandby: AppStandbyInfo? = null,
    val experimental: String? = null,
    val publicIp: PublicIpInfo? = null,
    val wifi: WifiNetworkInfo? = null,
    val dhcp: DhcpInfo? = null,
    val networkCapabilities: NetworkCapabilitiesInfo? = null,
    val battery: BatteryInfo? = null,
    val gsm: GsmCellInfo? = null,
    val lte: LteCellInfo? = null,
    val cdma: CdmaCellInfo? = null,
    val wcdma: WcdmaCellInfo? = null,
    val simCarrier: SimCarrierInfo? = null,
    val lteSignal: LteSignalInfo? = null,
    val screen: ScreenInfo? = null,
    val dataTraffic: DataTrafficInfo? = null
) : JobResult()
