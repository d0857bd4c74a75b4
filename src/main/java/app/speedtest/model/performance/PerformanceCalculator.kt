package app.speedtest.model.performance

/**
 * Rates a measured value against the level limits: a latency is rated by the best level whose
 * ping limit it does not exceed, a speed by the best level whose limit it reaches. Anything
 * outside every level is POOR.
 */
class PerformanceCalculator(private val thresholds: Map<Performance, PerformanceMetrics> = DEFAULT_THRESHOLDS) {

    /**
     * A level missing from the given map falls back to its default limits.
     */
    fun getThresholds(performance: Performance): PerformanceMetrics =
        thresholds[performance] ?: DEFAULT_THRESHOLDS.getValue(performance)

    fun getPerformance(value: Long, type: PerformanceMetrics.MetricType): Performance {
        // Goes from best to worst and returns the first level reached. POOR's own limits are never
        // checked.
        for (level in Performance.values().reversed()) {
            if (level == Performance.POOR) break
            val limits = getThresholds(level)
            val reached = when (type) {
                // Example with the defaults: 30 ms misses AWESOME (20) but meets GREAT (40), so it
                // rates GREAT. A download of 12,000 kbps rates GOOD.
                PerformanceMetrics.MetricType.LATENCY -> value <= limits.pingThreshold
                PerformanceMetrics.MetricType.DOWNLOAD -> value >= limits.downloadThreshold
                PerformanceMetrics.MetricType.UPLOAD -> value >= limits.uploadThreshold
            }
            if (reached) return level
        }
        return Performance.POOR
    }

    companion object {
        val DEFAULT_THRESHOLDS: Map<Performance, PerformanceMetrics> = mapOf(
            Performance.POOR to PerformanceMetrics(150, 0, 0),
            Performance.OK to PerformanceMetrics(100, 4_000, 1_500),
            Performance.GOOD to PerformanceMetrics(70, 10_000, 5_000),
            Performance.GREAT to PerformanceMetrics(40, 25_000, 10_000),
            Performance.AWESOME to PerformanceMetrics(20, 50_000, 20_000)
        )
    }
}
