package app.core.sdk.data.jobs.result

/**
 * Raw permission states as read from the device.
 */
data class PermissionInfo(
    val readPhoneState: Int? = null,
    val accessFineLocation: Int? = null,
    val accessCoarseLocation: Int? = null,
    val accessBackgroundLocation: Int? = null
)
