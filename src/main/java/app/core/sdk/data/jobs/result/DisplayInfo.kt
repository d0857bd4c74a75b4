package app.core.sdk.data.jobs.result

/**
 * The network type shown to the user and its override.
 */
data class DisplayInfo(
    val networkTypeInt: Int? = null,
    val overrideNetworkTypeInt: Int? = null,
    val updateTime: Long? = null
)
