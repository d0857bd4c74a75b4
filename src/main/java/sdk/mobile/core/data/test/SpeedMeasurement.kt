package sdk.mobile.core.data.test

/**
 * One download or upload run against one server. Times are in milliseconds; intervalBytes holds
 * the bytes moved in each monitor interval, threadBytes and threadTimes one entry per connection.
 */
data class SpeedMeasurement(
    val name: String,
    val url: String,
    val host: String,
    val ip: String,
    val timeToStart: Long,
    val duration: Long,
    val bytes: Long,
    val threadBytes: List<Long>,
    val threadTimes: List<Long>,
    val intervalBytes: List<Long>,
    val monitorInterval: Long,
    val trimPercentile: Int,
    val failedThreads: Int,
    val events: String?
) {
    /**
     * kbit/s over the whole run (bits per millisecond).
     */
    val speed: Long
        get() = if (duration > 0) bytes * 8 / duration else 0L

    /**
     * kbit/s averaged over the monitor intervals after the slowest (100 - trimPercentile)% of
     * them are dropped; the whole-run speed when there were no intervals.
     */
    val trimmedSpeed: Long
        get() {
            val speeds = intervalBytes.map { it * 8 / monitorInterval }.sorted()
            val kept = speeds.drop(speeds.size * (100 - trimPercentile).coerceIn(0, 100) / 100)
            return if (kept.isEmpty()) speed else kept.average().toLong()
        }

    /**
     * 1 when a connection failed or nothing was moved, so the speed cannot be trusted.
     */
    val unreliable: Int
        get() = if (failedThreads > 0 || bytes == 0L) 1 else 0
}
