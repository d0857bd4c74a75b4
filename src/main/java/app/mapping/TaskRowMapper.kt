/*
 * Converts between the task table's record and a live Task, in both directions. convertBack joins
 * trigger and job names into comma-separated strings, and map splits them again with names(). map
 * hands all trigger names of one side to triggersFor in a single call and each job name to jobFor.
 * Every Task built by one mapper gets the same repository and config instances passed to its
 * constructor.
 */
package app.mapping

import app.measure.callback.Job
import app.result.json.EntityMapper
import app.sdk.core.AppVisibilityRepository
import app.stats.TaskDataUsageConfig
import app.storage.ConfigRepository
import app.storage.GdprConsentRepository
import app.storage.JobResultRepository
import app.storage.SharedJobDataRepository
import app.storage.TaskUsageRecorder
import app.task.scheduler.Task
import app.task.scheduler.TaskState
import e.c.b.e.database.RecordInput
import e.c.b.e.trigger.Trigger

/**
 * Stores a task by the names of its triggers (their screen states) and jobs and rebuilds them from
 * those names; the collaborators are the ones JobCreator hands every task. The type is kept in
 * dataEndpoint, isEnabled in isMarked, lastUpdate in updatedAt. Not stored, so read back as their
 * defaults: description, requiresNetwork, isCrossTaskDelay, startJobId and endJobId.
 */
class TaskRowMapper(
    private val triggersFor: (List<String>) -> List<Trigger>,
    private val jobFor: (String) -> Job?,
    private val jobResultRepository: JobResultRepository,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val privacyRepository: GdprConsentRepository,
    private val appVisibilityRepository: AppVisibilityRepository,
    private val taskNetworkStatsCollectorFactory: TaskDataUsageConfig,
    private val taskStatsRepository: TaskUsageRecorder,
    private val configRepository: ConfigRepository
) : EntityMapper<RecordInput, Task> {

    /**
     * A job name that jobFor returns null for is dropped by mapNotNull, so a stored list "a,b"
     * with b unknown gives a task with one job. TaskState.valueOf throws IllegalArgumentException
     * when the stored state is not a TaskState name.
     */
    override fun map(value: RecordInput) = Task(
        id = value.id,
        name = value.name,
        type = value.dataEndpoint,
        startTriggers = triggersFor(names(value.executeTriggers)),
        endTriggers = triggersFor(names(value.interruptionTriggers)),
        schedule = value.scheduleType,
        jobs = names(value.jobs).mapNotNull(jobFor),
        jobResultRepository = jobResultRepository,
        sharedJobDataRepository = sharedJobDataRepository,
        privacyRepository = privacyRepository,
        appVisibilityRepository = appVisibilityRepository,
        taskNetworkStatsCollectorFactory = taskNetworkStatsCollectorFactory,
        taskStatsRepository = taskStatsRepository,
        configRepository = configRepository,
        isEnabled = value.isMarked,
        isRepeating = value.isPeriodic,
        description = "",
        state = TaskState.valueOf(value.state),
        isRescheduled = value.isRescheduled,
        lastUpdate = value.updatedAt,
        isExclusive = value.isExclusive,
        allowsRetry = value.isRetry
    )

    /**
     * The id passes through unchanged, so a task written and read back keeps its row. A task with
     * no end triggers stores an empty string here, which names() turns back into an empty list.
     */
    override fun convertBack(value: Task) = RecordInput(
        id = value.id,
        name = value.name,
        dataEndpoint = value.type,
        executeTriggers = value.startTriggers.joinToString(",") { it.triggerType().name },
        interruptionTriggers = value.endTriggers.joinToString(",") { it.triggerType().name },
        updatedAt = value.lastUpdate,
        jobs = value.jobs.joinToString(",") { it.jobName },
        scheduleType = value.schedule,
        state = value.state.name,
        isPeriodic = value.isRepeating,
        isRetry = value.allowsRetry,
        isExclusive = value.isExclusive,
        isRescheduled = value.isRescheduled,
        isMarked = value.isEnabled
    )

    /**
     * Splits on commas and drops empty parts, so "" gives an empty list and "A,,B" gives [A, B].
     * Parts are not trimmed, so a space after a comma stays in the name and will not match a
     * trigger or job name.
     */
    private fun names(joined: String) = joined.split(',').filter { it.isNotEmpty() }
}
