package app.core.sdk.data.jobs.result

/**
 * The legacy signal strength values and when they were read.
 */
data class SignalStrengthInfo(
    val gsmSignalStrength: Int? = null,
    val gsmBitErrorRate: Int? = null,
    val cdmaDbm: Int? = null,
    val cdmaEcio: Int? = null,
    val evdoDbm: Int? = null,
    val evdoEcio: Int? = null,
    val evdoSnr: Int? = null,
    val signalStrengthString: String? = null,
    val signalStrengthTime: Long? = null
)
