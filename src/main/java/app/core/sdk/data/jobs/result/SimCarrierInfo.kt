package app.core.sdk.data.jobs.result

/**
 * The SIM's carrier as the device identifies it.
 */
data class SimCarrierInfo(
    val carrierId: Int? = null,
    val carrierName: String? = null,
    val specificCarrierId: Int? = null,
    val specificCarrierName: String? = null
)
