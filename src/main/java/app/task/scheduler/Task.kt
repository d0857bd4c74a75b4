package app.task.scheduler

import app.measure.callback.Job
import app.measurement.model.Config
import app.schedule.Schedule
import app.sdk.core.AppVisibilityRepository
import app.stats.TaskDataUsageConfig
import app.storage.ConfigRepository
import app.storage.GdprConsentRepository
import app.storage.JobResultRepository
import app.storage.SharedJobDataRepository
import app.storage.TaskUsageRecorder
import e.c.b.e.trigger.Trigger

/**
 * A measurement task: the jobs it runs, the triggers that start and end it, and its schedule.
 * Start triggers are also read as triggers, end triggers as registeredTriggers.
 */
data class Task(
    val id: Long,
    val name: String,
    val type: String,
    val startTriggers: List<Trigger>,
    val endTriggers: List<Trigger>,
    val schedule: Schedule,
    val jobs: List<Job>,
    val jobResultRepository: JobResultRepository,
    val sharedJobDataRepository: SharedJobDataRepository,
    val privacyRepository: GdprConsentRepository,
    val appVisibilityRepository: AppVisibilityRepository,
    val taskNetworkStatsCollectorFactory: TaskDataUsageConfig,
    val taskStatsRepository: TaskUsageRecorder,
    val configRepository: ConfigRepository,
    val isEnabled: Boolean,
    val isRepeating: Boolean,
    val description: String,
    var state: TaskState = TaskState.WAITING_FOR_TRIGGERS,
    val isRescheduled: Boolean = false,
    val lastUpdate: Long = 0L,
    val isExclusive: Boolean = false,
    val allowsRetry: Boolean = false,
    val requiresNetwork: Boolean = false,
    val isCrossTaskDelay: Boolean = false,
    val startJobId: String? = null,
    val endJobId: String = ""
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it. A copy starts with no listener
     * and with triggered false. state sits in the constructor, so changing it changes equals and
     * hashCode.
     */
    var schedulerListener: TaskScheduler.Callback? = null

    /**
     * setTriggered may be called on a different thread from the one that reads the flag.
     */
    @Volatile
    private var triggered = false

    /**
     * The same list as startTriggers.
     */
    val triggers: List<Trigger> get() = startTriggers

    /**
     * The end triggers.
     */
    val registeredTriggers: List<Trigger> get() = endTriggers

    val taskId: Long get() = id

    val jobClass: String get() = name

    /**
     * Looked up on each read, so it follows config updates.
     */
    val config: Config get() = configRepository.getConfigForTask(name)

    /**
     * Marks the task as stopped by one of its triggers.
     */
    fun setTriggered(triggered: Boolean) {
        this.triggered = triggered
    }

    /**
     * Throws IllegalStateException for a task without a name.
     */
    fun validate() {
        // The message names the id, since the name is empty.
        check(name.isNotEmpty()) { "Task $id has no name" }
    }

    fun logTag(): String = "[$name:$id]"
}
