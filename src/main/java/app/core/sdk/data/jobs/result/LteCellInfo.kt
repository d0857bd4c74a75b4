package app.core.sdk.data.jobs.result

/**
 * The serving LTE cell.
 */
data class LteCellInfo(
    val ci: Int? = null,
    val pci: Int? = null,
    val tac: Int? = null,
    val mcc: String? = null,
    val mnc: String? = null,
    val earfcn: Int? = null,
    val asu: Int? = null,
    val rsrq: Int? = null,
    val rssnr: Int? = null,
    val dbm: Int? = null,
    val level: Int? = null,
    val timingAdvance: Int? = null,
    val ciConnectionStatus: Int? = null
)
