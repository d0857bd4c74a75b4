package app.core.sdk.data.jobs.result

/**
 * Call and data state, operators and network types of the default subscription.
 */
data class TelephonyInfo(
    val callState: Int? = null,
    val dataActivity: Int? = null,
    val dataState: Int? = null,
    val isNetworkRoaming: Boolean? = null,
    val networkId: String? = null,
    val networkIdSim: String? = null,
    val networkName: String? = null,
    val networkNameSim: String? = null,
    val networkTypeInt: Int? = null,
    val voiceNetworkTypeInt: Int? = null,
    val activeModemCount: Int? = null,
    val supportedModemCount: Int? = null
)
