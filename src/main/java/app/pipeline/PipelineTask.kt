package app.pipeline

import app.schedule.Schedule
import app.task.scheduler.Task

/**
 * What an alarm carries of a task: its id, name and schedule.
 */
data class PipelineTask(val id: Long, val task: String, val schedule: Schedule) {
    /**
     * Only id, name and schedule are copied; nothing else of the task travels with the alarm.
     */
    constructor(task: Task) : this(task.id, task.name, task.schedule)
}
