package app.core.sdk.data.jobs.result

/**
 * Whether location services are on.
 */
data class LocationStateInfo(
    val enabled: Boolean? = null
)
