package app.storage

import app.task.scheduler.Task

/**
 * The tasks that finished recently in this process.
 */
interface CompletedTasksRepository {
    /**
     * Matched by run id. Each run copy made by TaskFactory gets a new id.
     */
    fun containsTaskId(taskId: Long): Boolean

    fun addTask(task: Task)

    fun clear()
}
