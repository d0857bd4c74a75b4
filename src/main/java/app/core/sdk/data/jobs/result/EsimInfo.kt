package app.core.sdk.data.jobs.result

/**
 * eSIM support of the device.
 */
data class EsimInfo(
    val isEnabled: Boolean? = null,
    val osVersion: String? = null,
    val cardIdForDefaultEuicc: Int? = null
)
