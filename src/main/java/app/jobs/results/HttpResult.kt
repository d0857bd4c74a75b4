package app.jobs.results

/**
 * Latency statistics of one HTTP endpoint; -1 marks a statistic that had no samples. results holds
 * the raw samples the statistics were computed from.
 */
data class HttpResult(
    val name: String,
    val url: String,
    val host: String,
    val mean: Float,
    val median: Float,
    val min: Int,
    val max: Int,
    val count: Int,
    val fullResults: String,
    val ip: String,
    val successRatio: Float,
    val results: List<Float>
)
