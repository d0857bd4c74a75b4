package app.measurement.model

/**
 * How speed-test servers are chosen by latency and how samples are trimmed, with the download,
 * upload and latency endpoints to choose from.
 */
data class PingConfig(
    val serverSelectionPercentile: Int,
    val downloadLatencyThresholdMs: Int,
    val uploadLatencyThresholdMs: Int,
    val downloadTrimPercentile: Int,
    val uploadTrimPercentile: Int,
    val latencyTrimPercentile: Int,
    val serverSelectionMethod: String,
    val downloadItems: List<TaskItem>,
    val uploadItems: List<TaskItem>,
    val latencyItems: List<TaskItem>
)
