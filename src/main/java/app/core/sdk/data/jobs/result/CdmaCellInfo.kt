package app.core.sdk.data.jobs.result

/**
 * The serving CDMA cell and its EVDO signal.
 */
data class CdmaCellInfo(
    val bsid: Int? = null,
    val sysId: Int? = null,
    val netId: Int? = null,
    val lat: Int? = null,
    val lng: Int? = null,
    val asu: Int? = null,
    val dbm: Int? = null,
    val ecio: Int? = null,
    val level: Int? = null,
    val evdoDbm: Int? = null,
    val evdoEcio: Int? = null,
    val evdoLevel: Int? = null,
    val evdoSnr: Int? = null
)
