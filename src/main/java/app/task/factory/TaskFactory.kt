package app.task.factory

import app.storage.DateTimeRepository
import app.storage.TaskRepository
import app.task.scheduler.Task
import app.task.scheduler.TaskState

/**
 * Makes the task's next run. A run has its own id (the name's hash plus the time, as JobCreator
 * gives), so the id of a finished run, kept among the completed tasks, does not hold back the
 * next one; the stored task is dropped for the caller to store the copy.
 */
class TaskFactory(private val taskRepository: TaskRepository, private val dateTimeRepository: DateTimeRepository) {

    fun createRunCopy(task: Task): Task {
        // Drops the stored task first. Unless the caller stores the copy, the task is gone.
        taskRepository.removeTask(task)
        // The id is the name's hash plus the current time. A hash of 42 at time 5000 gives 5042,
        // so a later run gets a later id.
        return task.copy(
            id = task.name.hashCode().toLong() + dateTimeRepository.currentTimeMillis(),
            state = TaskState.WAITING_FOR_TRIGGERS,
            schedule = task.schedule.copy(startTimeSync = 0L)
        )
    }
}
