package app.core.sdk.data.jobs.result

/**
 * The connected Wi-Fi network and its last scan result.
 */
data class WifiNetworkInfo(
    val bssid: String? = null,
    val freq: Int? = null,
    val ssid: String? = null,
    val hiddenSsid: Boolean? = null,
    val linkSpeed: Int? = null,
    val rssi: Int? = null,
    val macAddress: String? = null,
    val ip: String? = null,
    val supplicantState: String? = null,
    val capabilities: String? = null,
    val centerFq0: Int? = null,
    val centerFq1: Int? = null,
    val channelWidth: Int? = null,
    val fq: Int? = null,
    val is80211mc: Boolean? = null,
    val passpoint: Boolean? = null,
    val level: Int? = null,
    val operatorName: String? = null,
    val venueName: String? = null,
    val scanAge: Long? = null,
    val wifiOn: Boolean? = null
)
