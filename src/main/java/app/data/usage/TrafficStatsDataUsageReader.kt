package app.data.usage

import android.net.TrafficStats

/**
 * Reads the kernel's per-uid counters; they answer TrafficStats.UNSUPPORTED (-1) where the device
 * keeps none.
 */
class TrafficStatsDataUsageReader : DataUsageReader {
    /**
     * Return types are Long from TrafficStats, and -1 reaches callers unchanged.
     */
    override fun rxBytes(uid: Int) = TrafficStats.getUidRxBytes(uid)

    override fun txBytes(uid: Int) = TrafficStats.getUidTxBytes(uid)
}
