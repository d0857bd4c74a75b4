/*
 * Keeps an in-memory list of completed tasks, each with its id, name and the time it was added,
 * and answers whether an id is present. addTask validates the task and appends it. It then drops
 * entries at least three weeks old, keeps at most ten tasks named "core", and caps the whole list
 * at fifteen. Every access locks the list itself.
 */
package app.sdk.core

import app.storage.CompletedTasksRepository
import app.storage.DateTimeRepository
import app.task.scheduler.Task
import java.util.concurrent.TimeUnit

class TaskHistoryStore(private val dateTimeRepository: DateTimeRepository) : CompletedTasksRepository {

    override fun containsTaskId(taskId: Long): Boolean {
        synchronized(tasks) {
            return tasks.any { taskData: TaskData ->
                taskData.id == taskId
            }
        }
    }

    override fun addTask(task: Task) {
        synchronized(tasks) {
            // If validate throws, nothing is added or trimmed.
            task.validate()

            tasks.add(TaskData(task.id, task.name, dateTimeRepository.currentTimeMillis()))

            // The nested lock on the same list is re-entrant and does not block. Age is measured
            // at removal time, so an entry added exactly 21 days ago is removed.
            synchronized(tasks) {
                // Remove tasks that are older than three weeks
                tasks.removeAll { dateTimeRepository.currentTimeMillis() - it.insertedAt >=
                    TimeUnit.DAYS.toMillis(21) }
            }

            trimCoreTasks()

            trimTasks()
        }
    }

    /**
     * Core tasks should not be allowed to grow without limits, so only save the 10 most recent core
     * tasks in the completed tasks list.
     */
    private fun trimCoreTasks() {
        synchronized(tasks) {
            val nonCoreTasks = tasks.filter { taskData ->
                taskData.name != "core"
            }

            val coreTasks = tasks
                .filter { taskData -> taskData.name == "core" }

            // The list is rebuilt with core tasks first and the others after, so their previous
            // interleaving is lost. With 12 core tasks, the two earliest in the list are dropped.
            if (coreTasks.size > 10) {
                val recentCoreTasks = coreTasks.drop(coreTasks.size - 10)
                tasks.clear()
                tasks.addAll(recentCoreTasks)
                tasks.addAll(nonCoreTasks)
            }
        }
    }

    override fun clear() {
        synchronized(tasks) {
            tasks.clear()
        }
    }

    /**
     * Limits all stored tasks to the 15 most recent ones
     */
    private fun trimTasks() {
        synchronized(tasks) {
            val limit = 15

            if (tasks.size > limit) {
                // For example, 18 entries gives 3 dropped from the front of the list.
                val iterationCount = tasks.size - limit
                tasks
                    .drop(iterationCount)
                    .also {
                        tasks.clear()
                        tasks.addAll(it)
                    }
            }
        }
    }

    data class TaskData(val id: Long, val name: String, val insertedAt: Long)

    /**
     * The history lives only in memory, so a new instance starts empty.
     */
    private val tasks: MutableList<TaskData> = mutableListOf()
}
