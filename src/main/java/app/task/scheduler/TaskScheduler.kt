/*
 * Base for config-driven schedulers: subclasses decide validity, load a JSON config and refresh,
 * sharing the config and date-time repositories. Callback carries per-task and per-job outcomes
 * back to listeners.
 */
package app.task.scheduler

import app.measure.callback.JobResult
import app.storage.ConfigRepository
import app.storage.DateTimeRepository

abstract class TaskScheduler(
    val configRepository: ConfigRepository,
    val dateTimeRepository: DateTimeRepository,
) {
    interface Callback {
        fun onTaskFailed(taskName: String, jobName: String, task: Task, error: String)

        fun onTaskSuccess(taskName: String, task: Task, result: JobResult)

        fun onTaskCanceled(taskName: String, task: Task)

        fun onTaskInterrupted(taskName: String, task: Task)

        /**
         * A job's result; foreground tells whether it is to be passed on.
         */
        fun onTaskResult(taskName: String, jobName: String, result: JobResult, foreground: Boolean)

        fun onJobComplete(taskName: String, jobName: String, result: JobResult?, foreground: Boolean)
    }

    /**
     * Reschedules by default when a caller passes no argument.
     */
    abstract fun refresh(reschedule: Boolean = true)

    abstract fun loadConfig(jsonConfig: String, forced: Boolean, reschedule: Boolean)

    abstract fun isConfigValid(): Boolean
}
