package sdk.mobile.core.data.usage.collector

import android.net.TrafficStats
import app.core.sdk.data.jobs.result.DataTrafficInfo
import app.data.usage.DataUsageReader
import app.storage.DateTimeRepository

/**
 * Reads the device's traffic counters (since boot) for Wi-Fi and cellular, and what changed since
 * the previous reading. Wi-Fi is what the device counted in all less what it counted on cellular.
 * Android keeps no drop counts, so those stay null.
 */
class DataUsageCollector(dataUsageReader: DataUsageReader, private val dateTimeRepository: DateTimeRepository) {

    /**
     * One reading: counts are cumulative since boot, and a count is null where the device does not
     * keep it.
     */
    private class Counters(
        val time: Long,
        val rxBytesCell: Long?,
        val txBytesCell: Long?,
        val rxBytesWifi: Long?,
        val txBytesWifi: Long?,
        val rxPacketsCell: Long?,
        val txPacketsCell: Long?,
        val rxPacketsWifi: Long?,
        val txPacketsWifi: Long?
    )

    /**
     * The reading the next collect() subtracts from. Each call replaces it, so deltas always span
     * two consecutive calls.
     */
    private var previous: Counters? = null

    /**
     * The deltas are null on the first reading, and for a counter the device does not keep.
     */
    @Synchronized
    fun collect(): DataTrafficInfo {
        // TrafficStats returns a negative value when a counter is unsupported, and known turns
        // that into null rather than letting it into the sums.
        val rxCell = known(TrafficStats.getMobileRxBytes())
        val txCell = known(TrafficStats.getMobileTxBytes())
        val rxPacketsCell = known(TrafficStats.getMobileRxPackets())
        val txPacketsCell = known(TrafficStats.getMobileTxPackets())
        // Wi-Fi is total less cellular, and it is null if either is unknown. For example, 1,000
        // total rx bytes with 300 on cellular gives 700 on Wi-Fi.
        val now = Counters(
            dateTimeRepository.elapsedRealTimeMillis(),
            rxCell, txCell,
            minus(known(TrafficStats.getTotalRxBytes()), rxCell), minus(known(TrafficStats.getTotalTxBytes()), txCell),
            rxPacketsCell, txPacketsCell,
            minus(known(TrafficStats.getTotalRxPackets()), rxPacketsCell), minus(known(TrafficStats.getTotalTxPackets()), txPacketsCell)
        )
        // Swapped before the deltas are built, so the next call diffs against this reading.
        val last = previous
        previous = now
        // Null on the first call, when there is no earlier reading.
        fun delta(read: Counters.() -> Long?): Long? = last?.let { minus(now.read(), it.read()) }
        return DataTrafficInfo(
            deltaTxBytesWifi = delta { txBytesWifi },
            deltaRxBytesWifi = delta { rxBytesWifi },
            deltaTxBytesCell = delta { txBytesCell },
            deltaRxBytesCell = delta { rxBytesCell },
            deltaInterval = delta { time },
            deltaTxPacketsWifi = delta { txPacketsWifi },
            deltaTxPacketsCell = delta { txPacketsCell },
            deltaRxPacketsWifi = delta { rxPacketsWifi },
            deltaRxPacketsCell = delta { rxPacketsCell },
            totTxPacketsWifi = now.txPacketsWifi,
            totTxPacketsCell = now.txPacketsCell,
            totRxPacketsWifi = now.rxPacketsWifi,
            totRxPacketsCell = now.rxPacketsCell,
            totRxBytesCell = now.rxBytesCell,
            totRxBytesWifi = now.rxBytesWifi,
            totTxBytesCell = now.txBytesCell,
            totTxBytesWifi = now.txBytesWifi
        )
    }

    private fun known(count: Long): Long? = if (count < 0) null else count

    /**
     * Null as soon as either side is unknown, so one unsupported counter never yields a made-up
     * difference.
     */
    private fun minus(a: Long?, b: Long?): Long? = if (a == null || b == null) null else a - b
}
