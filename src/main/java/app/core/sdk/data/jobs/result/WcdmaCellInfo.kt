package app.core.sdk.data.jobs.result

/**
 * The serving WCDMA cell.
 */
data class WcdmaCellInfo(
    val cid: Int? = null,
    val lac: Int? = null,
    val mcc: String? = null,
    val mnc: String? = null,
    val psc: Int? = null,
    val uarfcn: Int? = null,
    val asu: Int? = null,
    val dbm: Int? = null,
    val level: Int? = null
)
