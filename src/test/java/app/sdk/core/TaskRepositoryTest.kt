/*
 * Checks that TaskRepository.getTaskRecords lists rows from three tables in a fixed sequence:
 * currently running tasks, then scheduled tasks, then job results, each group in its own order.
 * Rows are inserted in orders that differ from the expected ones, so the ordering must come from
 * the repository.
 */
package app.sdk.core

import app.db.sqlite.ItemMapper
import app.db.sqlite.providerDataSource
import app.mapping.JobResultRecordMapper
import app.measurement.model.Record
import app.schedule.Schedule
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.JobResultsTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.sdk.core.measurement.db.table.TaskTable
import e.c.b.e.database.JobResultTableRow
import e.c.b.e.database.RecordInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest {

    private val dataSource = providerDataSource()

    /**
     * Writes one task row into the given table. Only id and name vary, so the ordering checks
     * depend on just those two.
     */
    private fun storeTask(table: TaskTable, id: Long, name: String) = dataSource.insert(
        table,
        table.toContentValues(
            RecordInput(
                id = id, name = name, dataEndpoint = "", executeTriggers = "", interruptionTriggers = "",
                updatedAt = 0L, jobs = "PING", scheduleType = Schedule.DEFAULT, state = "READY",
                isPeriodic = false, isRescheduled = false, isMarked = true
            )
        )
    )

    /**
     * Writes a job result whose time is 1,000 plus its id, so id 11 gets 1011.
     */
    private fun storeResult(id: Long) = dataSource.insert(
        JobResultsTable,
        JobResultsTable.toContentValues(JobResultTableRow(id, 1L, "core", "PING", 1_000L + id, "{}"))
    )

    @Test
    fun listsRunningTasksThenScheduledTasksThenResultsEachInItsOrder() {
        storeTask(CurrentlyRunningTasksTable, 9L, "b")
        storeTask(CurrentlyRunningTasksTable, 3L, "a")
        storeTask(ScheduledTasksTable, 1L, "zeta")
        storeTask(ScheduledTasksTable, 2L, "alpha")
        storeResult(12L)
        storeResult(11L)
        val repository = TaskRepository(
            dataSource, ItemMapper(), JobResultRecordMapper(),
            CurrentlyRunningTasksTable, ScheduledTasksTable, JobResultsTable
        )

        val records = repository.getTaskRecords()

        // Running tasks come out by id (3 before 9). Scheduled tasks come out by name (alpha
        // before zeta, though alpha has the larger id). Results come out with 11 before 12, where
        // id and time agree.
        assertEquals(
            listOf(3L to "a", 9L to "b", 2L to "alpha", 1L to "zeta", 11L to "core", 12L to "core"),
            records.map { it.id to it.name }
        )
        // A running task's record holds the table name "currently_running_tasks" together with its
        // name, state and jobs.
        assertEquals(Record(3L, "currently_running_tasks", "a", "READY", "PING"), records[0])
        // The fifth record is result 11: job PING, task core, the stored JSON, and its time 1,000
        // + 11 = 1011 as a string.
        assertEquals(Record(11L, "PING", "core", "{}", "1011"), records[4])
    }
}
