package app.speedtest.model.performance

/**
 * Limits of one performance level: ping in ms (at most), download and upload in kbps (at least).
 */
class PerformanceMetrics(
    val pingThreshold: Long,
    val downloadThreshold: Long,
    val uploadThreshold: Long
) {
    /**
     * Picks which limit getPerformance() compares the value against.
     */
    enum class MetricType { LATENCY, DOWNLOAD, UPLOAD }
}
