/*
 * Maps job result rows to and from the job_results table, one column per row field.
 */
package app.sdk.core.measurement.db.table

import android.content.ContentValues
import android.database.Cursor
import e.c.b.e.database.JobResultTableRow

object JobResultsTable : SqlTable<JobResultTableRow>(
    "job_results",
    "id INTEGER PRIMARY KEY, task_id INTEGER NOT NULL, task_name TEXT NOT NULL, type TEXT NOT NULL, " +
        "time INTEGER NOT NULL, data TEXT NOT NULL"
) {
    /**
     * Columns are looked up by name, so their order in the cursor does not matter, but a missing
     * column throws.
     */
    override fun fromCursor(cursor: Cursor) = JobResultTableRow(
        getLong("id", cursor),
        getLong("task_id", cursor),
        getString("task_name", cursor)!!,
        getString("type", cursor)!!,
        getLong("time", cursor),
        getString("data", cursor)!!
    )

    override fun toContentValues(item: JobResultTableRow) = ContentValues().apply {
        put("id", item.id)
        put("task_id", item.taskId)
        put("task_name", item.taskName)
        put("type", item.type)
        // The row's timeInMillis is stored in the time column, and fromCursor reads it back from
        // there.
        put("time", item.timeInMillis)
        put("data", item.data)
    }
}
