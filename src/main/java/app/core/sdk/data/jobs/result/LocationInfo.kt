package app.core.sdk.data.jobs.result

/**
 * The last known location fix; age and time in milliseconds.
 */
data class LocationInfo(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val accuracy: Float? = null,
    val age: Long? = null,
    val mockingEnabled: Boolean? = null,
    val speed: Float? = null,
    val time: Long? = null,
    val provider: String? = null
)
