package app.core.sdk.data.jobs.result

/**
 * The last public IP found and when.
 */
data class PublicIpInfo(
    val ip: String? = null,
    val timestamp: Long? = null,
    val ips: String? = null
)
