/*
 * Persists scheduled tasks and currently running tasks in two tables, and keeps the last
 * intensive-task run time in a key-value store. On construction the running table is cleared and
 * any scheduled task left STARTED is set back to WAITING_FOR_TRIGGERS. Tasks move between their
 * Task form and table rows through an EntityMapper, and are looked up mostly by name. Nearly every
 * method locks on the DataSource; nested calls such as countTasksWithTrigger into getRunningTasks
 * work because JVM monitors are reentrant.
 */
package app.storage

import app.service.keyvalue.KeyValueStore
import app.data.db.DataSource
import e.c.b.e.database.RecordInput
import app.sdk.core.measurement.db.table.DatabaseTable
import app.result.json.EntityMapper
import app.task.scheduler.Task
import app.task.scheduler.TaskState
import e.c.b.e.trigger.Trigger

class TaskTableRepository(
    private val dataSource: DataSource,
    private val taskMapper: EntityMapper<RecordInput, Task>,
    private val currentlyRunningTasksTable: DatabaseTable<RecordInput>,
    private val scheduledTasksTable: DatabaseTable<RecordInput>,
    private val keyValueRepository: KeyValueStore
) : TaskRepository {

    /**
     * Running rows from a previous process are discarded, and stale STARTED states reset, before
     * any other method can use the repository.
     */
    init {
        synchronized(dataSource) {
            dataSource.deleteAll(currentlyRunningTasksTable)
            resetStartedTasks()
        }
    }

    override fun getTaskPriority(task: Task): Int {
        synchronized(dataSource) {
            val row = dataSource.findById(scheduledTasksTable, task.id)
            // -1 means no scheduled row has this task's id.
            return row?.priority ?: -1
        }
    }

    /**
     * Both reschedule variants share one path; the flag passed here becomes the stored
     * isRescheduled value.
     */
    override fun rescheduleTaskOnce(task: Task): Task {
        return rescheduleTaskInternal(task, false)
    }

    override fun rescheduleTask(task: Task): Task {
        return rescheduleTaskInternal(task, true)
    }

    override fun countScheduledTasksByName(task: Task): Int {
        synchronized(dataSource) {
            return dataSource.query(scheduledTasksTable, listOf("name"), listOf(task.name)).size
        }
    }

    override fun getScheduledTaskCount(): Int {
        synchronized(dataSource) {
            return dataSource.count(scheduledTasksTable)
        }
    }


    override fun getRunningTasks(): List<Task> {
        synchronized(dataSource) {
            val rows = dataSource.query(currentlyRunningTasksTable)
            return rows.map {
                taskMapper.map(it)
            }
        }
    }

    /**
     * Validates the task, then inserts a STARTED copy into the running table; the scheduled row is
     * not changed here.
     */
    override fun markTaskStarted(task: Task): Long {
        synchronized(dataSource) {
            task.validate()
            val resultTask = task.copy(state = TaskState.STARTED)
            val row = taskMapper.convertBack(resultTask)
            val contentValues = currentlyRunningTasksTable.toContentValues(row)
            return dataSource.insert(currentlyRunningTasksTable, contentValues)
        }
    }

    override fun isScheduled(task: Task): Boolean {
        return isTaskInTable(task, scheduledTasksTable)
    }

    override fun isRunning(task: Task): Boolean {
        return isTaskInTable(task, currentlyRunningTasksTable)
    }

    /**
     * Stored outside the database, so it needs no DataSource lock; 0 is returned when no time has
     * been saved.
     */
    override fun getLastIntensiveTaskRunTime(): Long {
        return keyValueRepository.getLong("last_intensive_task_run_time", 0L)
    }

    override fun setLastIntensiveTaskRunTime(lastRunTimeMillis: Long) {
        keyValueRepository.putLong("last_intensive_task_run_time", lastRunTimeMillis)
    }

    override fun getScheduledTasks(): List<Task> {
        synchronized(dataSource) {
            val rows = dataSource.query(scheduledTasksTable)
            return rows.map {
                taskMapper.map(it)
            }
        }
    }


    override fun countRunningTasksByName(task: Task): Int {
        synchronized(dataSource) {
            return dataSource.query(currentlyRunningTasksTable, listOf("name"), listOf(task.name)).size
        }
    }

    /**
     * Loads every scheduled row and picks the first whose name matches, mapping only that row.
     */
    override fun getTaskByName(name: String): Task? {
        synchronized(dataSource) {
            val rows = dataSource.query(scheduledTasksTable)
            return rows.firstOrNull { it.name == name }?.let {
                taskMapper.map(it)
            }
        }
    }

    override fun insertTask(task: Task): Long {
        synchronized(dataSource) {
            val row = taskMapper.convertBack(task)
            val contentValues = scheduledTasksTable.toContentValues(row)
            return dataSource.insert(scheduledTasksTable, contentValues)
        }
    }

    /**
     * Each task adds one for a matching start trigger and one for a matching end trigger, across
     * both tables. For example, a task listing the trigger in both lists and present in both
     * tables contributes 4.
     */
    override fun countTasksWithTrigger(trigger: Trigger): Int {
        synchronized(dataSource) {
            return countTasksMatchingTrigger(getRunningTasks(), trigger) + countTasksMatchingTrigger(
                getScheduledTasks(),
                trigger
            )
        }
    }

    override fun updateTask(task: Task): Long {
        synchronized(dataSource) {
            task.validate()
            val row = taskMapper.convertBack(task)
            val contentValues = scheduledTasksTable.toContentValues(row)
            return dataSource.insert(scheduledTasksTable, contentValues)
        }
    }

    /**
     * Returns the first scheduled row with this name, or null when there is none.
     */
    fun findExistingTask(task: Task): Task? {
        synchronized(dataSource) {
            val rows = dataSource.query(scheduledTasksTable, listOf("name"), listOf(task.name))
            if (rows.isEmpty()) return null
            return taskMapper.map(rows.first())
        }
    }

    private fun countTasksMatchingTrigger(list: List<Task>, trigger: Trigger): Int {
        synchronized(dataSource) {
            return list.fold(0) { countSoFar, task ->
                var count = countSoFar
                if (task.startTriggers.contains(trigger)) {
                    count += 1
                }
                if (task.endTriggers.contains(trigger)) {
                    count += 1
                }
                count
            }
        }
    }

    /**
     * Loads every row of the given table and matches by name; validate() runs on the task after
     * the lookup.
     */
    private fun isTaskInTable(task: Task, table: DatabaseTable<RecordInput>): Boolean {
        synchronized(dataSource) {
            val taskRows = dataSource.query(table)
            val isInTable = taskRows.find { it.name == task.name } != null
            task.validate()
            return isInTable
        }
    }

    /**
     * Resets scheduled tasks that were left in the STARTED state back to
     * WAITING_FOR_TRIGGERS so that they can be triggered again.
     */
    private fun resetStartedTasks() {
        // Runs only from init, inside its lock; each row is copied field by field with just the
        // state replaced, then written back by its id.
        val tasks = dataSource.query(
            scheduledTasksTable,
            listOf("state"),
            listOf(TaskState.STARTED.name)
        ).map { inputRow ->
            RecordInput(
                inputRow.id,
                inputRow.name,
                inputRow.dataEndpoint,
                inputRow.executeTriggers,
                inputRow.interruptionTriggers,
                inputRow.createdAt,
                inputRow.updatedAt,
                inputRow.timeoutMillis,
                inputRow.retryCount,
                inputRow.jobs,
                inputRow.scheduleType,
                inputRow.lastStartTime,
                inputRow.lastEndTime,
                inputRow.nextRunTime,
                inputRow.runtimeMillis,
                inputRow.priority,
                TaskState.WAITING_FOR_TRIGGERS.name,
                inputRow.isPeriodic,
                inputRow.isRetry,
                inputRow.isExclusive,
                inputRow.isRescheduled,
                inputRow.isInterrupted,
                inputRow.isMarked,
                inputRow.rescheduleOnFailFromThisTaskOnwards,
                inputRow.isDeleted
            )
        }
        tasks.forEach { row ->
            val contentValues = scheduledTasksTable.toContentValues(row)
            dataSource.updateById(scheduledTasksTable, contentValues, row.id)
        }
    }

    /**
     * When a scheduled row with this name exists, a copy with isRescheduled set to the flag is
     * written over the row whose id comes from the passed task, and that copy is returned. When
     * none exists, nothing is written and the task is returned as given.
     */
    private fun rescheduleTaskInternal(task: Task, isPeriodic: Boolean): Task {
        synchronized(dataSource) {
            val taskInRepository = findExistingTask(task)
            return if (taskInRepository != null) {
                task.copy(isRescheduled = isPeriodic).let {
                    val row = taskMapper.convertBack(it)
                    val contentValues = scheduledTasksTable.toContentValues(row)
                    dataSource.updateById(scheduledTasksTable, contentValues, row.id)
                    it
                }
            } else {
                task
            }
        }
    }

    /**
     * Deletes every scheduled row with this name and returns the count reported by deleteByColumn;
     * removeRunningTask does the same on the running table.
     */
    override fun removeTask(task: Task): Int {
        synchronized(dataSource) {
            return dataSource.deleteByColumn(scheduledTasksTable, "name", listOf(task.name))
        }
    }

    override fun removeRunningTask(task: Task): Int {
        synchronized(dataSource) {
            return dataSource.deleteByColumn(currentlyRunningTasksTable, "name", listOf(task.name))
        }
    }

    /**
     * Reads currentExecutionCount from the first scheduled row with this name, giving -1 when no
     * row or no scheduleType is found.
     */
    override fun indexOf(task: Task): Int {
        synchronized(dataSource) {
            val row = dataSource.query(scheduledTasksTable, listOf("name"), listOf(task.name)).firstOrNull()
            return row?.scheduleType?.currentExecutionCount ?: -1
        }
    }
}
