/*
 * Tests ExecutionChecker's decisions for one task taken from TestTasks with its triggers removed.
 * The checker is given a TaskTableRepository, task history, device state, a job result repository
 * with no mappers, and a CrossTaskDelayChecker over the locator's shared config repository. The
 * init block loads the bundled task_config raw resource into that config repository, and the cast
 * to ConfigResult.Success throws if parsing gives any other result. evaluate is checked against
 * the repeat limit, with the limit respected and then ignored. decideState is checked against GDPR
 * consent stored through locator.privacy().
 */
package app.task.scheduler

import app.core.ServiceLocator
import app.mapping.JobResultRowMapper
import app.mapping.TaskRowMapper
import app.measurement.model.ConfigResult
import app.schedule.Schedule
import app.schedule.ScheduleMechanisms
import app.schedule.ScheduleType
import app.sdk.core.NetworkTrafficRepository
import app.sdk.core.TaskHistoryStore
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.JobResultsTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.storage.JobResultTableRepository
import app.storage.TaskTableRepository
import cellular.task.check.JobClassChecker
import e.c.b.e.trigger.TriggerChecker
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExecutionCheckerTest {
    /**
     * One locator attached to the Robolectric application supplies the data source, key-value
     * store, privacy and config that the repository and the checker share.
     */
    private val locator = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }
    private val dateTime = locator.dateTimeRepository()
    private val tasks = with(TestTasks) {
        TaskTableRepository(
            locator.dataSource(),
            TaskRowMapper({ it.map(triggers::getValue) }, jobs::get, jobResults, sharedJobData, consent, visibility, usageConfig, usage, config),
            CurrentlyRunningTasksTable, ScheduledTasksTable, locator.getKeyValueStore()
        )
    }
    /**
     * The same TriggerChecker instance goes to both ExecutionChecker and CrossTaskDelayChecker.
     */
    private val triggerChecker = TriggerChecker()
    private val checker = ExecutionChecker(
        locator.processChecker(), triggerChecker, tasks, TaskHistoryStore(dateTime), dateTime,
        DeviceStateSource(locator),
        JobResultTableRepository(locator.dataSource(), JobResultRowMapper(emptyMap()), JobResultsTable),
        locator.privacy(), locator.configRepository(), ScheduleMechanisms(dateTime), NetworkTrafficRepository(),
        JobClassChecker(locator.databaseHelper()),
        CrossTaskDelayChecker(locator.configRepository(), triggerChecker, locator.triggerFactory(), tasks, dateTime)
    )

    init {
        val bundled = locator.applicationContext().resources.openRawResource(R.raw.task_config).reader().readText()
        // Kotlin runs property initialisers and init blocks in declaration order, so the locator
        // used here already exists.
        locator.configRepository().updateConfig(locator.getConfigMapper().parse(bundled) as ConfigResult.Success)
    }

    private fun task(schedule: Schedule) =
        TestTasks.task("speed").copy(startTriggers = emptyList(), endTriggers = emptyList(), schedule = schedule)

    @Test
    fun aPeriodicTaskPastItsRepeatCountStartsOnlyWhenTheLimitIsIgnored() {
        // repeatCount 3 with currentExecutionCount 3, so the limit has been reached.
        val spent = task(Schedule(repeatPeriod = 60_000L, repeatCount = 3, currentExecutionCount = 3, type = ScheduleType.PERIODIC))

        // With false the spent task may not start, and with true it is ready. Lowering the count
        // to 2 makes it ready even with false.
        assertEquals(ExecutionState.CANT_EXECUTE_BEFORE_END_OF_LAST_RUN, checker.evaluate(spent, false))
        assertEquals(ExecutionState.READY_TO_START, checker.evaluate(spent, true))
        assertEquals(ExecutionState.READY_TO_START, checker.evaluate(spent.copy(schedule = spent.schedule.copy(currentExecutionCount = 2)), false))
    }

    @Test
    fun aTaskNeedingConsentWaitsForIt() {
        val task = task(Schedule(type = ScheduleType.PERIODIC, requiresConsent = true))
        // Consent is stored through the locator's privacy repository, the same one the checker was
        // given.
        locator.privacy().markGdprConsentGiven(false)

        assertEquals(ExecutionResult.DO_NOT_HAVE_CONSENT, checker.decideState(task, false))

        locator.privacy().markGdprConsentGiven(true)
        // Once consent is given, the same task is to run at once with any delay ignored.
        assertEquals(ExecutionResult.EXECUTE_IMMEDIATELY_IGNORE_DELAY, checker.decideState(task, false))
    }
}
