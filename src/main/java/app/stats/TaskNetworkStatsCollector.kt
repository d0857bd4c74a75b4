package app.stats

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
     * Read once at construction, so it reflects the network type at that moment.
     */
    var networkType: Int = telephony.getNetworkType()
    /**
     * Start time and all usage marks begin at -1 until assigned.
     */
    var startTime: Long = -1L
    var foregroundUsageMark: Long = -1L
    var backgroundUsageMark: Long = -1L
    var totalUsageMark: Long = -1L

    /**
     * Equality skips telephony, networkStateRepository and the foreground and background marks,
     * and hashCode uses the same fields.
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
        // networkType, startTime and totalUsageMark are mutable, so changing them alters equality
        // and the hash code while the collector sits in a set or map.
        if (networkType != other.networkType) return false
        if (startTime != other.startTime) return false
        return totalUsageMark == other.totalUsageMark
    }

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
