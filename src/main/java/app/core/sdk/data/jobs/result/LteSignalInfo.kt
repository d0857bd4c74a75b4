package app.core.sdk.data.jobs.result

/**
 * LTE signal values read from the signal strength.
 */
data class LteSignalInfo(
    val rsrp: Int? = null,
    val rsrq: Int? = null,
    val rssnr: Int? = null,
    val cqi: Int? = null
)
