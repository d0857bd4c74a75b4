package app.core.sdk.data.jobs.result

/**
 * App standby and power-saving state.
 */
data class AppStandbyInfo(
    val isAppInactive: Boolean? = null,
    val foregroundAppProcess: Boolean? = null,
    val isDeviceIdle: Boolean? = null,
    val isPowerSaveMode: Boolean? = null,
    val bucket: Int? = null
)
