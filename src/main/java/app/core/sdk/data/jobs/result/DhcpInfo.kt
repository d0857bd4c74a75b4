package app.core.sdk.data.jobs.result

/**
 * The DHCP lease of the Wi-Fi connection.
 */
data class DhcpInfo(
    val dns1: String? = null,
    val dns2: String? = null,
    val gateway: String? = null,
    val ip: String? = null,
    val leaseDuration: Int? = null,
    val netmask: String? = null,
    val serverAddr: String? = null
)
