package app.core.sdk.data.jobs.result

/**
 * Whether the screen is on and locked.
 */
data class ScreenInfo(
    val on: Boolean? = null,
    val locked: Boolean? = null
)
