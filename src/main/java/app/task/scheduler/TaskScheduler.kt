package app.task.scheduler

import app.storage.ConfigRepository
import app.storage.DateTimeRepository

abstract class TaskScheduler(
    val configRepository: ConfigRepository,
    val dateTimeRepository: DateTimeRepository,
) {
    interface Callback

    /**
     * Callers that omit the argument get rescheduling by default.
     */
    abstract fun refresh(reschedule: Boolean = true)

    abstract fun loadConfig(jsonConfig: String, forced: Boolean, reschedule: Boolean)

    abstract fun isConfigValid(): Boolean
}
