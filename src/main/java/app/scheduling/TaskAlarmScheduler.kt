package app.scheduling

import app.task.scheduler.Task

/**
 * Wakes the SDK for a task at its schedule's trigger time.
 */
interface TaskAlarmScheduler {
    fun scheduleTask(task: Task, allowHighAccuracyLocation: Boolean)

    fun removeTask(task: Task)

    fun cancelTask(task: Task)
}
