package app.speedtest.latency

/**
 * Latency samples in milliseconds, one list per endpoint; a failed request is kept as -1.
 */
object LatencyResult {

    data class Endpoint(val name: String, val url: String)

    data class Sample(val endpoint: Endpoint, val host: String, val ip: String, val results: List<Float>) {
        constructor(name: String, url: String, host: String, ip: String, results: List<Float>) :
            this(Endpoint(name, url), host, ip, results)

        /**
         * Mean of the successful (non-negative) samples, -1 when there are none.
         */
        fun mean(): Float {
            // Failed requests (-1) are left out, so they lower neither the mean nor the count.
            val successes = results.filter { it >= 0f }
            return if (successes.isEmpty()) -1f else successes.sum() / successes.size
        }
    }

    /**
     * Nearest-rank percentile of the values: 50 gives the median, 100 the largest value.
     */
    fun percentile(values: List<Float>, percentile: Int): Float {
        // values must not be empty: the rank would then be clamped into 1..0, which throws.
        // Example: for 5 values and 50, ceil(2.5) = 3, the third smallest. 0 gives rank 1, the
        // smallest.
        val sorted = values.sorted()
        val rank = Math.ceil(percentile / 100.0 * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }
}
