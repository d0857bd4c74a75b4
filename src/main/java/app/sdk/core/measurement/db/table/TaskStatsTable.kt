/*
 * Maps per-task usage statistics to and from the task_stats table. Execution counts and data usage
 * are kept in separate foreground and background columns. Download and upload usage are further
 * split into their own columns.
 */
package app.sdk.core.measurement.db.table

import android.content.ContentValues
import android.database.Cursor
import e.c.b.e.database.TaskStatsTableRow

/**
 * One row per task, network type, connection type, generation and day (consumption_date, the
 * day's local midnight in milliseconds).
 */
object TaskStatsTable : SqlTable<TaskStatsTableRow>(
    "task_stats",
    "id INTEGER PRIMARY KEY AUTOINCREMENT, task_name TEXT NOT NULL, network_type INTEGER NOT NULL, " +
        "network_connection_type INTEGER NOT NULL, network_generation TEXT NOT NULL, " +
        "consumption_date INTEGER NOT NULL, foreground_execution_count INTEGER NOT NULL, " +
        "background_execution_count INTEGER NOT NULL, foreground_data_usage INTEGER NOT NULL, " +
        "background_data_usage INTEGER NOT NULL, foreground_download_data_usage INTEGER NOT NULL, " +
        "background_download_data_usage INTEGER NOT NULL, foreground_upload_data_usage INTEGER NOT NULL, " +
        "background_upload_data_usage INTEGER NOT NULL"
) {
    /**
     * Network types and execution counts are read as ints. consumption_date and the six data usage
     * columns are read with getString, so the row receives those stored numbers as decimal text.
     */
    override fun fromCursor(cursor: Cursor) = TaskStatsTableRow(
        getLong("id", cursor),
        getString("task_name", cursor)!!,
        getInt("network_type", cursor),
        getInt("network_connection_type", cursor),
        getString("network_generation", cursor)!!,
        getString("consumption_date", cursor)!!,
        getInt("foreground_execution_count", cursor),
        getInt("background_execution_count", cursor),
        getString("foreground_data_usage", cursor)!!,
        getString("background_data_usage", cursor)!!,
        getString("foreground_download_data_usage", cursor)!!,
        getString("background_download_data_usage", cursor)!!,
        getString("foreground_upload_data_usage", cursor)!!,
        getString("background_upload_data_usage", cursor)!!
    )

    override fun toContentValues(item: TaskStatsTableRow) = ContentValues().apply {
        // SQLite's AUTOINCREMENT picks an id only when the inserted id is null or absent.
        put("id", item.id)
        put("task_name", item.taskName)
        put("network_type", item.networkType)
        put("network_connection_type", item.networkConnectionType)
        put("network_generation", item.networkGeneration)
        // The row's consumptionForDay is stored under consumption_date, the column fromCursor
        // reads it back from.
        put("consumption_date", item.consumptionForDay)
        // The execution counts are ints both ways, unlike the usage columns, which are read back
        // as text.
        put("foreground_execution_count", item.foregroundExecutionCount)
        put("background_execution_count", item.backgroundExecutionCount)
        put("foreground_data_usage", item.foregroundDataUsage)
        put("background_data_usage", item.backgroundDataUsage)
        put("foreground_download_data_usage", item.foregroundDownloadDataUsage)
        put("background_download_data_usage", item.backgroundDownloadDataUsage)
        put("foreground_upload_data_usage", item.foregroundUploadDataUsage)
        put("background_upload_data_usage", item.backgroundUploadDataUsage)
    }
}
