/*
 * Measures the bytes the app sends and receives during one task run and returns them as a
 * TaskDataUsage record. start() stores the byte counters and the network the run begins on; stop()
 * reads the counters again and subtracts. The marks written by start() are the state that stop()
 * reads, so start() has to come first. Without it every mark is -1, and the record's byte counts
 * are 0.
 */
package app.stats

import android.os.Process
import app.data.usage.DataUsageReader
import app.sdk.core.data.telephony.TelephonyRepository
import app.storage.DateTimeRepository
import app.storage.NetworkStateRepository

class TaskNetworkStatsCollector(
    val telephony: TelephonyRepository,
    val dataUsageReader: DataUsageReader,
    val dateTimeRepository: DateTimeRepository,
    val networkStateRepository: NetworkStateRepository,
    val taskName: String,
    val backgroundOnly: Boolean,
    val maxRecordCount: Int
) {
    /**
     * Read at construction and again in start(); stop() reports this value and the network
     * generation derived from it.
     */
    var networkType: Int = telephony.getNetworkType()
    /**
     * Read only by equals and hashCode.
     */
    var startTime: Long = -1L
    /**
     * -1 means no mark. start() sets only one of the foreground and background marks, chosen by
     * backgroundOnly.
     */
    var foregroundUsageMark: Long = -1L
    var backgroundUsageMark: Long = -1L
    var totalUsageMark: Long = -1L
    private var downloadUsageMark: Long = -1L
    private var networkConnectionType: Int = -1

    /**
     * Marks the app's byte counts and the network the run starts on; the run's own mark is the
     * foreground or the background one.
     */
    fun start() {
        startTime = dateTimeRepository.currentTimeMillis()
        networkType = telephony.getNetworkType()
        networkConnectionType = networkStateRepository.getActiveNetworkType()
        // Counters are read for the app's uid, not for the task alone.
        val uid = Process.myUid()
        downloadUsageMark = dataUsageReader.rxBytes(uid)
        // If either counter is unavailable (negative), sum gives -1, and stop() later yields 0 for
        // the total.
        totalUsageMark = sum(downloadUsageMark, dataUsageReader.txBytes(uid))
        if (backgroundOnly) backgroundUsageMark = totalUsageMark else foregroundUsageMark = totalUsageMark
    }

    /**
     * The bytes the app moved since start(), counted as one foreground or one background run. A
     * count the device does not keep, or one that went back, gives 0.
     */
    fun stop(): TaskDataUsage {
        val uid = Process.myUid()
        val received = dataUsageReader.rxBytes(uid)
        val download = delta(received, downloadUsageMark)
        // Example, foreground run: start with rx 1000 and tx 200 gives marks 1000 and 1200; stop
        // with rx 1500 and tx 500 gives download 500, total 2000 - 1200 = 800 and upload 300.
        val total = delta(sum(received, dataUsageReader.txBytes(uid)),
            if (backgroundOnly) backgroundUsageMark else foregroundUsageMark)
        // Clamped because total and download are found separately: a total of 0 from an unreadable
        // tx counter, with a download of 500, would otherwise give -500.
        val upload = (total - download).coerceAtLeast(0L)
        val foreground = !backgroundOnly
        // A record describes one run, so exactly one execution count is 1 and the other side's
        // byte fields are 0.
        return TaskDataUsage(
            taskName,
            networkType,
            networkConnectionType,
            telephony.getNetworkGeneration(networkType),
            dateTimeRepository.currentTimeMillis(),
            if (foreground) 1 else 0,
            if (foreground) 0 else 1,
            if (foreground) total else 0L,
            if (foreground) 0L else total,
            if (foreground) download else 0L,
            if (foreground) 0L else download,
            if (foreground) upload else 0L,
            if (foreground) 0L else upload
        )
    }

    /**
     * -1 marks a counter that could not be read, and it carries through to the sum.
     */
    private fun sum(received: Long, sent: Long) = if (received < 0 || sent < 0) -1L else received + sent

    /**
     * Returns 0 for an unread counter or mark, or when the counter fell below its mark.
     */
    private fun delta(now: Long, mark: Long) = if (now < 0 || mark < 0 || now < mark) 0L else now - mark

    /**
     * Compares the configuration plus networkType, startTime and totalUsageMark; telephony,
     * networkStateRepository and the other marks are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TaskNetworkStatsCollector

        if (dataUsageReader != other.dataUsageReader) return false
        if (dateTimeRepository != other.dateTimeRepository) return false
        if (taskName != other.taskName) return false
        if (backgroundOnly != other.backgroundOnly) return false
        if (maxRecordCount != other.maxRecordCount) return false
        if (networkType != other.networkType) return false
        if (startTime != other.startTime) return false
        return totalUsageMark == other.totalUsageMark
    }

    /**
     * Uses the same fields as equals. start() changes networkType, startTime and totalUsageMark,
     * so an instance's hash changes once it starts.
     */
    override fun hashCode(): Int {
        var result = dataUsageReader.hashCode()
        result = 31 * result + dateTimeRepository.hashCode()
        result = 31 * result + taskName.hashCode()
        result = 31 * result + backgroundOnly.hashCode()
        result = 31 * result + maxRecordCount
        result = 31 * result + networkType
        result = 31 * result + startTime.hashCode()
        result = 31 * result + totalUsageMark.hashCode()
        return result
    }
}
