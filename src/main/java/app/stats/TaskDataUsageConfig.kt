package app.stats

import app.data.usage.DataUsageReader
import app.sdk.core.data.telephony.TelephonyRepository
import app.storage.DateTimeRepository
import app.storage.NetworkStateRepository

/**
 * Groups the collector's repositories with the interval used for collection.
 */
class TaskDataUsageConfig(
    val telephony: TelephonyRepository,
    val dataUsageReader: DataUsageReader,
    val dateTimeRepository: DateTimeRepository,
    val networkStateRepository: NetworkStateRepository,
    val collectionInterval: Int
) {
    /**
     * A collector for one run of the task; backgroundOnly tells a background run from one the user
     * started.
     */
    fun create(taskName: String, backgroundOnly: Boolean) = TaskNetworkStatsCollector(
        telephony, dataUsageReader, dateTimeRepository, networkStateRepository, taskName, backgroundOnly, collectionInterval
    )
}
