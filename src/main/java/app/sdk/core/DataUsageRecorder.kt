/*
 * Keeps one database row per task, network type, connection type, network generation and day, and
 * adds each new usage record into it. recordUsage normalises the collection time to midnight of
 * that day. It then looks for a matching row and either adds counts and byte totals to it or
 * inserts a fresh row built by the mapper. Afterwards the table is capped at 730 rows by deleting
 * the surplus from the start of the query result.
 */
package app.sdk.core

import app.stats.TaskDataUsage
import app.data.db.DataSource
import e.c.b.e.database.TaskStatsTableRow
import app.sdk.core.measurement.db.table.DatabaseTable
import app.result.json.EntityMapper
import app.storage.TaskUsageRecorder
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Stores daily data usage of every task
 */
class DataUsageRecorder(
    private var dataSource: DataSource,
    private val mapper: EntityMapper<TaskStatsTableRow, TaskDataUsage>,
    private val statsTable: DatabaseTable<TaskStatsTableRow>
) : TaskUsageRecorder {

    override fun recordUsage(taskDataUsage: TaskDataUsage) {
        // Start of the usage's day in milliseconds, used as consumption_date of the row
        val now = taskDataUsage.collectionTime

        // Both calendars use the default time zone, so the day boundary follows the device's local
        // time.
        val nowCalendar = GregorianCalendar()
        nowCalendar.time = Date(now)

        // In order to get the same date as now but with 00:00:00 as time, clear instance and set only year, month and day
        val startOfDayCalendar = GregorianCalendar()
        // clear() also resets hour, minute, second and millisecond. For example, 15:42:10.500 on a
        // date becomes 00:00:00.000 on the same date.
        startOfDayCalendar.clear()
        startOfDayCalendar.set(
            Calendar.YEAR, nowCalendar.get(Calendar.YEAR)
        )
        startOfDayCalendar.set(
            Calendar.MONTH, nowCalendar.get(Calendar.MONTH)
        )
        startOfDayCalendar.set(
            Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
        )

        val startOfDayMillis = startOfDayCalendar.timeInMillis

        // Each column name is matched against the value at the same position, all compared as
        // strings. consumption_date must therefore hold the same millisecond number for a record
        // to find its row.
        val existingRow = dataSource.query(
            statsTable,
            listOf(
                "task_name",
                "network_type",
                "network_connection_type",
                "network_generation",
                "consumption_date"
            ),
            listOf(
                taskDataUsage.taskName,
                taskDataUsage.networkType.toString(),
                taskDataUsage.networkConnectionType.toString(),
                taskDataUsage.networkGeneration.toString(),
                startOfDayMillis.toString()
            )
        ).firstOrNull()

        if (existingRow != null) {
            // Rebuilds the row with its id and key columns unchanged. Each of the six byte totals
            // is parsed from its stored string, added to the new amount and stored back as a
            // string; for example "1000" plus 250 gives "1250".
            val updatedRow = TaskStatsTableRow(
                existingRow.id,
                existingRow.taskName,
                existingRow.networkType,
                existingRow.networkConnectionType,
                existingRow.networkGeneration,
                startOfDayMillis.toString(),
                if (taskDataUsage.foregroundExecutionCount > 0) {
                    // A record with any foreground executions adds one to the foreground count,
                    // and otherwise one to the background count. Each call therefore counts as a
                    // single run, whatever its own execution count.
                    existingRow.foregroundExecutionCount + 1
                } else existingRow.foregroundExecutionCount,
                if (taskDataUsage.foregroundExecutionCount > 0) {
                    existingRow.backgroundExecutionCount
                } else existingRow.backgroundExecutionCount + 1,
                (existingRow.foregroundDataUsage.toLong() + taskDataUsage.foregroundDataUsage)
                    .toString(),
                (existingRow.backgroundDataUsage.toLong() + taskDataUsage.backgroundDataUsage)
                    .toString(),
                (existingRow.foregroundDownloadDataUsage.toLong() + taskDataUsage.foregroundDownloadDataUsage)
                    .toString(),
                (existingRow.backgroundDownloadDataUsage.toLong() + taskDataUsage.backgroundDownloadDataUsage)
                    .toString(),
                (existingRow.foregroundUploadDataUsage.toLong() + taskDataUsage.foregroundUploadDataUsage)
                    .toString(),
                (existingRow.backgroundUploadDataUsage.toLong() + taskDataUsage.backgroundUploadDataUsage)
                    .toString()
            )

            dataSource.updateById(
                statsTable,
                statsTable.toContentValues(updatedRow),
                updatedRow.id
            )
        } else {
            // If the mapper returns null, nothing is inserted, but the trimming below still runs.
            val newRow = mapper.convertBack(taskDataUsage)

            if (newRow != null) {
                val newContentValues = statsTable.toContentValues(newRow)
                // The mapped date is overwritten with the day start so later records from the same
                // day match this row. The id is removed so the insert does not carry the mapped
                // one.
                newContentValues.put("consumption_date", startOfDayMillis)
                newContentValues.remove("id")
                dataSource.insert(
                    statsTable,
                    newContentValues
                )
            }
        }

        // Keep at most 730 rows to prevent indefinite growth
        val ids = dataSource.query(statsTable).map { it.id }
        // For example, 733 rows gives 3 to delete, taken from the front of the list in the order
        // the query returned them.
        val numberOfRowsToDelete = ids.size - 730
        if (numberOfRowsToDelete > 0) {
            val idsToDelete = ids.take(numberOfRowsToDelete)

            dataSource.deleteByIds(statsTable, idsToDelete)
        }
    }
}
