package app.core.sdk.data.jobs.result

/**
 * The active data subscription and the SIM roles it holds.
 */
data class SubscriptionDetails(
    val activeCount: Int? = null,
    val carrierName: String? = null,
    val dataRoaming: Int? = null,
    val displayName: String? = null,
    val id: Int? = null,
    val isDataSim: Boolean? = null,
    val isDefaultSim: Boolean? = null,
    val isSmsSim: Boolean? = null,
    val isVoiceSim: Boolean? = null,
    val mccmncList: String? = null,
    val networkId: String? = null,
    val slotIndex: Int? = null,
    val cardId: Int? = null,
    val isEmbedded: Boolean? = null,
    val activeDataId: Int? = null
)
