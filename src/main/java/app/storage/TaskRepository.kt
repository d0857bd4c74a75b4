package app.storage

import app.task.scheduler.Task
import e.c.b.e.trigger.Trigger

/**
 * The scheduled tasks and the tasks running now, kept by name.
 */
interface TaskRepository {
    fun getTaskPriority(task: Task): Int

    fun rescheduleTaskOnce(task: Task): Task

    fun rescheduleTask(task: Task): Task

    fun countScheduledTasksByName(task: Task): Int

    fun getScheduledTaskCount(): Int

    fun getRunningTasks(): List<Task>

    /**
     * Stores a running copy of the task. removeRunningTask removes it; removeTask does not.
     */
    fun markTaskStarted(task: Task): Long

    fun isScheduled(task: Task): Boolean

    fun isRunning(task: Task): Boolean

    fun getLastIntensiveTaskRunTime(): Long

    fun setLastIntensiveTaskRunTime(lastRunTimeMillis: Long)

    fun getScheduledTasks(): List<Task>

    fun countRunningTasksByName(task: Task): Int

    /**
     * Null when no task of that name is stored.
     */
    fun getTaskByName(name: String): Task?

    fun insertTask(task: Task): Long

    /**
     * Counts the tasks that use this trigger.
     */
    fun countTasksWithTrigger(trigger: Trigger): Int

    fun updateTask(task: Task): Long

    /**
     * Removes the scheduled task of the same name.
     */
    fun removeTask(task: Task): Int

    /**
     * Removes the running copy of the task, the one markTaskStarted stored.
     */
    fun removeRunningTask(task: Task): Int

    /**
     * How many times the scheduled task of the same name has run (its schedule's execution count),
     * or -1 when no such task is scheduled.
     */
    fun indexOf(task: Task): Int
}
