package app.speedtest.model.performance

import app.speedtest.model.SpeedTestResult

/**
 * What one app needs from a connection to run well, and how well it runs on a measured one.
 */
class AppPerformance(val name: String, val requirements: PerformanceMetrics) {

    /**
     * The weakest of the three margins (measured / needed, needed / measured for ping) decides:
     * twice the need or more is AWESOME, under half of it POOR.
     */
    fun rate(result: SpeedTestResult): Performance {
        val download = result.downloadSpeed.toDouble() / requirements.downloadThreshold
        val upload = result.uploadSpeed.toDouble() / requirements.uploadThreshold
        // A latency of 0 or less cannot be rated, so ping never becomes the weakest margin.
        val ping = if (result.latency <= 0) Double.MAX_VALUE
                   else requirements.pingThreshold.toDouble() / result.latency
        // Example: a need of 3,000 kbps with 6,000 measured gives 2.0. A ping need of 80 ms with
        // 100 measured gives 0.8. The minimum, 0.8, rates OK.
        val margin = minOf(download, upload, ping)
        return when {
            margin >= 2.0 -> Performance.AWESOME
            margin >= 1.5 -> Performance.GREAT
            margin >= 1.0 -> Performance.GOOD
            margin >= 0.5 -> Performance.OK
            else -> Performance.POOR
        }
    }
}
