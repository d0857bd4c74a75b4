package app.core.sdk.data.jobs.result

/**
 * Capabilities and transports of the active network, and its bandwidth estimates.
 */
data class NetworkCapabilitiesInfo(
    val captivePortal: Boolean? = null,
    val cbsAvailable: Boolean? = null,
    val dunAvailable: Boolean? = null,
    val eimsAvailable: Boolean? = null,
    val foregroundApps: Boolean? = null,
    val fotaAvailable: Boolean? = null,
    val iaAvailable: Boolean? = null,
    val imsAvailable: Boolean? = null,
    val internetAvailable: Boolean? = null,
    val mmsAvailable: Boolean? = null,
    val rcsAvailable: Boolean? = null,
    val suplAvailable: Boolean? = null,
    val wifiP2pAvailable: Boolean? = null,
    val xcapAvailable: Boolean? = null,
    val notCongested: Boolean? = null,
    val notMetered: Boolean? = null,
    val notRestricted: Boolean? = null,
    val notRoaming: Boolean? = null,
    val notSuspended: Boolean? = null,
    val notVpn: Boolean? = null,
    val trusted: Boolean? = null,
    val validated: Boolean? = null,
    val transportBluetooth: Boolean? = null,
    val transportCellular: Boolean? = null,
    val transportEthernet: Boolean? = null,
    val transportLowpan: Boolean? = null,
    val transportVpn: Boolean? = null,
    val transportWifi: Boolean? = null,
    val transportWifiAware: Boolean? = null,
    val upstreamBandwidthKbps: Int? = null,
    val downstreamBandwidthKbps: Int? = null
)
