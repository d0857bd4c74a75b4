/*
 * Builds one list of records from three tables in a fixed order: currently running tasks, then
 * scheduled tasks, then job results. Each group is mapped to Record, sorted with its own
 * comparator and then appended, so sorting never mixes groups. An empty table adds nothing.
 */
package app.sdk.core

import app.data.db.DataSource
import e.c.b.e.database.JobResultTableRow
import e.c.b.e.database.RecordInput
import app.sdk.core.measurement.db.table.DatabaseTable
import app.result.json.Mapper
import app.measurement.model.Record
import app.storage.TaskRepositoryContract

/**
 * Collects the currently running tasks, the scheduled tasks and the job results as records.
 */
class TaskRepository(
    private val dataSource: DataSource,
    private val taskMapper: Mapper<RecordInput, Record>,
    private val jobResultMapper: Mapper<JobResultTableRow, Record>,
    private val currentlyRunningTasksTable: DatabaseTable<RecordInput>,
    private val scheduledTasksTable: DatabaseTable<RecordInput>,
    private val jobResultsTable: DatabaseTable<JobResultTableRow>
) : TaskRepositoryContract {

    override fun getTaskRecords(): List<Record> {
        val records = mutableListOf<Record>()

        // Both task tables share one mapper, so the type is overwritten here to tell running tasks
        // from scheduled ones.
        records += dataSource
            .query(currentlyRunningTasksTable, null, emptyList(), emptyList())
            .map(taskMapper::map)
            .map { rowInput ->
                rowInput.copy(type = "currently_running_tasks")
            }.sortedWith(RunningTaskOrder())

        records += dataSource.query(scheduledTasksTable)
            .map(taskMapper::map)
            .map { rowInput ->
                rowInput.copy(type = "scheduled_tasks")
            }.sortedWith(ScheduledTaskOrder())

        // Job result records keep whatever type the mapper sets.
        records += dataSource.query(jobResultsTable)
            .map(jobResultMapper::map)
            .sortedWith(JobResultOrder())

        return records
    }
}
