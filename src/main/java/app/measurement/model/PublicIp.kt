package app.measurement.model

/**
 * 封装公共IP信息的data class。
 */
data class PublicIp(
    val networkConnectionType: Int = -1,
    val ip: String? = "",
    val time: Long = -1L,
)
