package app.core.sdk.data.jobs.result

/**
 * The service state last reported; isManual and roaming are always known when the state is.
 */
data class ServiceStateInfo(
    val isManual: Boolean = false,
    val operatorAlphaLng: String? = null,
    val operatorNum: String? = null,
    val roaming: Boolean = false,
    val state: Int? = null,
    val isUsingCarrierAggregation: Boolean? = null,
    val stringValue: String? = null,
    val cellBandwidths: String? = null,
    val updateTime: Long? = null,
    val networkRegistrationInfo: String? = null
)
