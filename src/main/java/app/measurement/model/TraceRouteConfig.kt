package app.measurement.model

/**
 * Traceroute destinations and probing limits; intervals and timeouts in milliseconds.
 */
data class TraceRouteConfig(
    val dest: List<String>,
    val maxtries: Int,
    val minHitCount: Int,
    val hopInterval: Int,
    val icmpTimeout: Int
)
