/*
 * Stores job results in a database table and reads them back by task id or task name. Every read
 * and write goes through the DataSource and converts between table rows and JobResult with an
 * EntityMapper. Most methods lock on the DataSource, so they serialize with other repositories
 * that lock on the same object.
 */
package app.storage

import app.data.db.DataSource
import e.c.b.e.database.JobResultTableRow
import app.sdk.core.measurement.db.table.DatabaseTable
import app.result.json.EntityMapper
import app.measure.callback.JobResult

class JobResultTableRepository(
    private val dataSource: DataSource,
    private val mapper: EntityMapper<JobResultTableRow, JobResult>,
    private val jobResultsTasksTable: DatabaseTable<JobResultTableRow>,
) : JobResultRepository {

    /**
     * True when at least one row matches both the given task_id and task_name values.
     */
    override fun containsResult(taskId: Long, taskName: String): Boolean {
        synchronized(dataSource) {
            val rows = dataSource.query(
                jobResultsTasksTable,
                listOf("task_id", "task_name"),
                listOf(taskId.toString(), taskName)
            )
            return rows.isNotEmpty()
        }
    }

    /**
     * Returns whatever count deleteByIds reports for the given row ids.
     */
    override fun deleteResults(resultIds: List<Long>): Int {
        synchronized(dataSource) {
            return dataSource.deleteByIds(jobResultsTasksTable, resultIds)
        }
    }

    override fun getTaskNames(): List<String> {
        return dataSource.queryColumn(jobResultsTasksTable, "task_name")
    }

    override fun insertResult(result: JobResult): Long {
        synchronized(dataSource) {
            // A result the mapper cannot convert to a row is not written, and -1 is returned;
            // otherwise the return value is the id from the insert.
            val row = mapper.convertBack(result) ?: let {
                return -1L
            }
            return dataSource.insert(jobResultsTasksTable, jobResultsTasksTable.toContentValues(row))
        }
    }

    override fun getResults(taskIds: List<Long>): List<JobResult> {
        synchronized(dataSource) {
            // Passes one "task_id" column name for each requested id, paired with that id's string
            // value.
            val rows = dataSource.query(
                jobResultsTasksTable,
                taskIds.map { "task_id" },
                taskIds.map { it.toString() }
            )

            // Rows the mapper cannot turn into a JobResult are dropped, so the list can be shorter
            // than the row count.
            return rows.mapNotNull {
                mapper.map(it)
            }
        }
    }

    /**
     * Returns the values of the "id" column for every row whose task_name matches.
     */
    override fun getResultIdsByTaskName(taskName: String): List<Long> {
        return dataSource.queryIds(jobResultsTasksTable, "id", listOf("task_name"), listOf(taskName))

    }

}
