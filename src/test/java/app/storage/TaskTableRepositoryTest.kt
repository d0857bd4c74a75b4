/*
 * Tests TaskTableRepository over a provider data source, using tasks from TestTasks. Their shared
 * trigger and job instances let a task rebuilt from stored names equal the one stored.
 * newRepository builds a repository over the same dataSource, so a second repository sees the rows
 * the first one wrote. The second test uses this to check what a fresh repository keeps of the
 * tasks marked running.
 */
package app.storage

import app.db.sqlite.providerDataSource
import app.mapping.TaskRowMapper
import app.sdk.core.DatabaseKeyValueStore
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.KeyValueTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.task.scheduler.TaskState
import app.task.scheduler.TestTasks
import app.task.scheduler.TestTasks.task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskTableRepositoryTest {

    private val dataSource = providerDataSource()

    private fun newRepository() = with(TestTasks) {
        TaskTableRepository(
            dataSource,
            TaskRowMapper(
                { names -> names.map { triggers.getValue(it) } }, jobs::get,
                jobResults, sharedJobData, consent, visibility, usageConfig, usage, config
            ),
            CurrentlyRunningTasksTable,
            ScheduledTasksTable,
            DatabaseKeyValueStore(dataSource, KeyValueTable)
        )
    }

    private val repository = newRepository()

    @Test
    fun storesReadsUpdatesAndRemovesATask() {
        val task = task("core")
        repository.insertTask(task)
        assertEquals(listOf(task), repository.getScheduledTasks())

        // A copy with a new state and execution count 2, so the update can be seen in what is read
        // back.
        val ran = task.copy(state = TaskState.READY, schedule = task.schedule.copy(currentExecutionCount = 2))
        repository.updateTask(ran)
        assertEquals(ran, repository.getTaskByName("core"))
        // The test expects indexOf to report 2 for this task after the update, and -1 once it has
        // been removed.
        assertEquals(2, repository.indexOf(task))
        // The one stored task has the WIFI_ON start trigger from TestTasks, so the count is 1.
        assertEquals(1, repository.countTasksWithTrigger(TestTasks.triggers.getValue("WIFI_ON")))

        repository.removeTask(task)
        assertFalse(repository.isScheduled(task))
        assertEquals(-1, repository.indexOf(task))
    }

    @Test
    fun runningTasksAreForgottenWhenRemovedAndByANewRepository() {
        repository.insertTask(task("core", state = TaskState.STARTED))
        // speed is never stored as a scheduled task. It is only marked running and then removed,
        // so core is the only running task left.
        repository.markTaskStarted(task("core"))
        repository.markTaskStarted(task("speed"))
        repository.removeRunningTask(task("speed"))
        assertEquals(listOf(task("core", state = TaskState.STARTED)), repository.getRunningTasks())

        // A new repository over the same data source. The test expects it to forget which tasks
        // were running and to reset core's state to WAITING_FOR_TRIGGERS, while core stays
        // scheduled.
        val restarted = newRepository()

        assertFalse(restarted.isRunning(task("core")))
        assertEquals(TaskState.WAITING_FOR_TRIGGERS, restarted.getTaskByName("core")!!.state)
        assertTrue(restarted.isScheduled(task("core")))
    }
}
