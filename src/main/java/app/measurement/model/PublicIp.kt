package app.measurement.model

/**
 * 封装公共IP信息的data class。
 */
data class PublicIp(
    val networkConnectionType: Int = -1,
    val ip: String? = "",
    val time: Long = -1L,
) {
    /**
     * A record is worth keeping when it holds an address and the time it was seen.
     */
    val isValid: Boolean
        get() = !ip.isNullOrBlank() && time >= 0
}
