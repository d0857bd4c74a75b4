/*
 * Converts daily per-task data usage between its database row and a TaskDataUsage value. The row
 * holds the byte counts and the day as strings and the network generation as an enum name; the
 * value holds them as longs and a NetworkType.
 */
package app.mapping

import app.result.json.EntityMapper
import app.stats.TaskDataUsage
import e.c.b.e.database.TaskStatsTableRow
import e.c.b.e.network.NetworkType

/**
 * The row's day is the usage's collection time; a new row has id 0 until the database gives it one.
 */
class TaskStatsRowMapper : EntityMapper<TaskStatsTableRow, TaskDataUsage> {
    /**
     * Each toLong() throws NumberFormatException on a column that is not a whole number. The row's
     * own id is not carried into the value.
     */
    override fun map(value: TaskStatsTableRow) = TaskDataUsage(
        value.taskName,
        value.networkType,
        value.networkConnectionType,
        NetworkType.valueOf(value.networkGeneration),
        value.consumptionForDay.toLong(),
        value.foregroundExecutionCount,
        value.backgroundExecutionCount,
        value.foregroundDataUsage.toLong(),
        value.backgroundDataUsage.toLong(),
        value.foregroundDownloadDataUsage.toLong(),
        value.backgroundDownloadDataUsage.toLong(),
        value.foregroundUploadDataUsage.toLong(),
        value.backgroundUploadDataUsage.toLong()
    )

    /**
     * networkGeneration is written as its enum name so that NetworkType.valueOf in map can read it
     * back.
     */
    override fun convertBack(value: TaskDataUsage) = TaskStatsTableRow(
        0L,
        value.taskName,
        value.networkType,
        value.networkConnectionType,
        value.networkGeneration.name,
        value.collectionTime.toString(),
        value.foregroundExecutionCount,
        value.backgroundExecutionCount,
        value.foregroundDataUsage.toString(),
        value.backgroundDataUsage.toString(),
        value.foregroundDownloadDataUsage.toString(),
        value.backgroundDownloadDataUsage.toString(),
        value.foregroundUploadDataUsage.toString(),
        value.backgroundUploadDataUsage.toString()
    )
}
