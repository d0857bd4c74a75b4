package app.core.sdk.data.jobs.result

/**
 * The battery state from the last battery broadcast.
 */
data class BatteryInfo(
    val level: Int? = null,
    val scale: Int? = null,
    val health: Int? = null,
    val plugged: Int? = null,
    val status: Int? = null,
    val tech: String? = null,
    val temp: Int? = null,
    val volt: Int? = null,
    val present: Boolean? = null
)
