package app.sdk.command

import app.core.ServiceLocator
import app.schedule.Schedule

/**
 * Runs the stored task whose alarm fired. A task no longer stored is left alone.
 */
class ScheduleTaskCommand(
    private val serviceLocator: ServiceLocator,
    private val taskId: Long,
    private val taskType: String,
    private val jobName: String,
    private val schedule: Schedule,
    private val useCustomTaskNamePrefix: Boolean
) : SdkCommand {
    override fun run() {
        // The task is found by taskType used as its name. When none is found, nothing runs.
        serviceLocator.taskRepository().getTaskByName(taskType)?.let {
            serviceLocator.taskScheduler().executeTask(it)
        }
    }
}
