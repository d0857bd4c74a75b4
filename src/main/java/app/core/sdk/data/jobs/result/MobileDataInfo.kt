package app.core.sdk.data.jobs.result

/**
 * Mobile data switch and preferred network mode.
 */
data class MobileDataInfo(
    val dataEnabled: Boolean? = null,
    val preferredNetworkMode: Int? = null
)
