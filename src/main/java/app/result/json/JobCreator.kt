/*
 * Builds a scheduler Task from a TaskItemConfig. Plain fields are copied across, and the schedule
 * goes through the injected mapper. Job names and trigger configs are turned into objects by their
 * factories. Every repository this class holds is passed on to the Task. No state is kept between
 * calls, so each createTask call returns a new Task object.
 */
package app.result.json

import app.jobs.JobFactory
import app.measure.callback.Job
import app.measurement.model.ScheduleConfig
import app.measurement.model.TaskItemConfig
import app.schedule.Schedule
import app.sdk.core.AppVisibilityRepository
import app.stats.TaskDataUsageConfig
import app.storage.ConfigRepository
import app.storage.DateTimeRepository
import app.storage.GdprConsentRepository
import app.storage.JobResultRepository
import app.storage.SharedJobDataRepository
import app.storage.TaskUsageRecorder
import app.task.scheduler.Task
import app.trigger.TriggerFactory

/**
 * Creates a [Task] from a [TaskItemConfig]
 */
internal class JobCreator(
    private val dateTimeRepository: DateTimeRepository,
    private val triggerFactory: TriggerFactory,
    private val jobFactory: JobFactory,
    private val jobResultRepository: JobResultRepository,
    private val scheduleConfigMapper: Mapper<ScheduleConfig, Schedule>,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val privacyRepository: GdprConsentRepository,
    private val appVisibilityRepository: AppVisibilityRepository,
    private val taskNetworkStatsCollectorFactory: TaskDataUsageConfig,
    private val taskStatsRepository: TaskUsageRecorder,
    private val configRepository: ConfigRepository
) {

    /**
     * Jobs whose names the factory cannot resolve are dropped without notice, so the Task can end
     * up with fewer jobs than names listed, or with none at all.
     */
    fun createTask(input: TaskItemConfig): Task {
        // Task id is derived from the task name and the current time
        val id: Long = input.name.hashCode().toLong() + dateTimeRepository.currentTimeMillis()
        val name: String = input.name
        val type: String = input.type
        val scheduleConfig: Schedule = scheduleConfigMapper.map(input.scheduleConfig)
        val jobs: MutableList<Job> = mutableListOf()
        for (jobName in input.jobNames) {
            val job = jobFactory.createJobByName(jobName)
            if (job != null) {
                jobs.add(job)
            }
        }
        // Start and end triggers are built by separate factory calls, each from its own list in
        // the config.
        val startTriggers = triggerFactory.createTriggers(input.startTriggers)
        val endTriggers = triggerFactory.createTriggers(input.endTriggers)
        val isEnabled: Boolean = input.isEnabled
        val isRepeating: Boolean = input.isRepeating
        val description: String = input.description

        return Task(
            id = id,
            name = name,
            type = type,
            startTriggers = startTriggers,
            endTriggers = endTriggers,
            schedule = scheduleConfig,
            jobs = jobs,
            jobResultRepository = jobResultRepository,
            sharedJobDataRepository = sharedJobDataRepository,
            privacyRepository = privacyRepository,
            appVisibilityRepository = appVisibilityRepository,
            taskNetworkStatsCollectorFactory = taskNetworkStatsCollectorFactory,
            taskStatsRepository = taskStatsRepository,
            configRepository = configRepository,
            isEnabled = isEnabled,
            isRepeating = isRepeating,
            description = description
        )
    }

}
