package app.core.sdk.data.jobs.result

/**
 * The serving GSM cell.
 */
data class GsmCellInfo(
    val cid: Int? = null,
    val lac: Int? = null,
    val mcc: String? = null,
    val mnc: String? = null,
    val arfcn: Int? = null,
    val bsic: Int? = null,
    val asu: Int? = null,
    val dbm: Int? = null,
    val level: Int? = null
)
