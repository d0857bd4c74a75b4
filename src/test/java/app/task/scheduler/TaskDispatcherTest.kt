/*
 * Builds a TaskDispatcher from real parts and drives tasks through it. It checks that jobs run and
 * store results, that the next periodic alarm is set, that a start trigger starts a task, and that
 * only the end trigger stops it. The locator is attached while the shadow ActivityManager lists
 * the current process under the raltatia_sdk suffix. power() sends battery and power broadcasts
 * that fire the POWER_CONNECTED and POWER_DISCONNECTED triggers, then idles the main looper so
 * receivers run before the assertions. The default scheduler runs work inline on the calling
 * thread; one test uses a single worker thread instead, so that a job can stay running.
 */
package app.task.scheduler

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import app.core.DeviceSdk
import app.core.ServiceLocator
import app.job.JobResultProcessor
import app.mapping.JobResultRowMapper
import app.mapping.LollipopBundleTaskConverter
import app.mapping.TaskRowMapper
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.model.ConfigResult
import app.schedule.Schedule
import app.schedule.ScheduleMechanisms
import app.schedule.ScheduleType
import app.scheduling.AlarmTaskScheduler
import app.scheduling.CommandBundleFactory
import app.sdk.core.NetworkTrafficRepository
import app.sdk.core.SentResultsStore
import app.sdk.core.TaskHistoryStore
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.JobResultsTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.storage.JobResultTableRepository
import app.storage.JobResultTableRepositoryTest.PingJson
import app.storage.JobResultTableRepositoryTest.PingResult
import app.storage.TaskTableRepository
import app.task.factory.TaskFactory
import cellular.task.check.JobClassChecker
import e.c.b.e.trigger.TriggerChecker
import e.c.b.e.trigger.TriggerRegistry
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The scheduler as the SDK process builds it, over the SDK database, with one job that reports a
 * ping result at once.
 */
@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    /**
     * Finishes at once: it records the endpoint it was given, reports completion, then gives the
     * listener a PingResult with 30 millis.
     */
    private class PingJob : Job(JobIdFactory()) {
        var endpoint = ""

        override fun getJobName() = "PING"

        override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
            super.execute(taskId, taskName, dataEndpoint, isStartup)
            endpoint = dataEndpoint
            onFinish(taskId, taskName)
            // The tests expect this result in the results repository under the task's id.
            listener.onResult(jobName, PingResult(jobId, taskId, taskName, 30L))
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locator = ServiceLocator().apply {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The process list is faked before attach(app) is called, so anything attach reads already
        // sees the SDK process name.
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); processName = app.packageName + ":raltatia_sdk"
        }))
        attach(app)
    }
    private val dateTime = locator.dateTimeRepository()
    /**
     * Tests read stored results back through this repository, and PingJson maps its PING rows.
     */
    private val results = JobResultTableRepository(locator.dataSource(), JobResultRowMapper(mapOf("PING" to PingJson)), JobResultsTable)
    /**
     * A single shared PingJob. Every stored job name resolves to it, so a test can read its
     * endpoint after a run.
     */
    private val ping = PingJob()
    private val tasks = with(TestTasks) {
        TaskTableRepository(
            locator.dataSource(),
            TaskRowMapper(locator.triggerFactory()::createTriggers, { ping }, results, sharedJobData, consent, visibility, usageConfig, usage, config),
            CurrentlyRunningTasksTable, ScheduledTasksTable, locator.getKeyValueStore()
        )
    }
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * The executor runs each submitted command inline, so executeTask finishes the job before it
     * returns and the assertions can follow straight after.
     */
    private val scheduler = scheduler { it.run() }

    private fun scheduler(executor: Executor): TaskDispatcher {
        val checker = TriggerChecker()
        val completed = TaskHistoryStore(dateTime)
        val mechanisms = ScheduleMechanisms(dateTime)
        val traffic = NetworkTrafficRepository()
        // Alarms go to the shadowed AlarmManager, where the first test finds the next scheduled
        // run.
        val alarms = AlarmTaskScheduler(app, DeviceSdk(), alarmManager, LollipopBundleTaskConverter(), CommandBundleFactory())
        return TaskDispatcher(
            app, locator.processChecker(), TaskExecutor(executor, alarms, traffic, { "https://127.0.0.1/data" }), tasks, completed, SentResultsStore(),
            ExecutionChecker(
                locator.processChecker(), checker, tasks, completed, dateTime, DeviceStateSource(locator), results,
                locator.privacy(), locator.configRepository(), mechanisms, traffic, JobClassChecker(locator.databaseHelper()),
                CrossTaskDelayChecker(locator.configRepository(), checker, locator.triggerFactory(), tasks, dateTime)
            ),
            checker, TriggerRegistry(locator), locator.triggerMonitor(), JobResultProcessor(), TaskFactory(tasks, dateTime),
            dateTime, locator.privacy(), mechanisms, traffic, locator.crashReporter()
        )
    }

    init {
        // Loads the bundled task_config so that ExecutionChecker and CrossTaskDelayChecker have a
        // config to read.
        val bundled = app.resources.openRawResource(R.raw.task_config).reader().readText()
        locator.configRepository().updateConfig(locator.getConfigMapper().parse(bundled) as ConfigResult.Success)
        // Consent is given up front. The privacy test withdraws it itself.
        locator.privacy().markGdprConsentGiven(true)
    }

    /**
     * A speed task with the named start triggers, an optional end trigger, an hourly periodic
     * schedule (3_600_000 ms) with repeatCount -1, the ping job and the results repository.
     */
    private fun task(vararg startTriggers: String, endTrigger: String? = null) = TestTasks.task("speed").copy(
        startTriggers = locator.triggerFactory().createTriggers(startTriggers.toList()),
        endTriggers = locator.triggerFactory().createTriggers(listOfNotNull(endTrigger)),
        schedule = Schedule(repeatPeriod = 3_600_000L, repeatCount = -1, type = ScheduleType.PERIODIC),
        jobs = listOf(ping), jobResultRepository = results
    )

    private fun power(plugged: Boolean) {
        // The sticky ACTION_BATTERY_CHANGED intent carries the plug state for later readers, and
        // the power broadcast is what receivers get. Idling the main looper delivers both before
        // power() returns.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) 1 else 0))
        app.sendBroadcast(Intent(if (plugged) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTaskWhoseTriggersMatchRunsItsJobAndWaitsForItsNextPeriod() {
        // With no start triggers, the task runs as soon as it is executed.
        val task = task()
        val before = System.currentTimeMillis()

        scheduler.executeTask(task)

        // Only taskIds are compared, so the stored job id does not matter. The expected list holds
        // just task.id.
        assertEquals(listOf(PingResult(0L, task.id, "speed", 30L).taskId), results.getResults(listOf(task.id)).map { it.taskId })
        assertEquals("https://127.0.0.1/data", ping.endpoint)
        val next = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        // The next alarm must be one period after the run. It must fall between before + 3_600_000
        // and the time after executeTask + 3_600_000.
        assertTrue(next.triggerAtTime in before + 3_600_000L..System.currentTimeMillis() + 3_600_000L)
    }

    @Test
    fun aTaskWaitsForItsTriggerAndRunsWhenItFires() {
        val task = task("POWER_CONNECTED")

        // The trigger has not fired yet, so nothing is stored.
        scheduler.executeTask(task)
        assertEquals(emptyList<Any>(), results.getResults(listOf(task.id)))

        // Plugging in fires POWER_CONNECTED, and the inline executor runs the job before the
        // assertion.
        power(plugged = true)

        assertEquals(1, results.getResults(listOf(task.id)).size)
    }

    @Test
    fun aPrivacySensitiveTaskIsNotWokenByItsTriggerWithoutConsent() {
        locator.privacy().markGdprConsentGiven(false)
        // The task is privacy sensitive and consent is withdrawn, so the trigger firing must not
        // start it.
        val task = task("POWER_CONNECTED").let { it.copy(schedule = it.schedule.copy(isPrivacySensitive = true)) }

        scheduler.executeTask(task)
        power(plugged = true)

        assertEquals(emptyList<Any>(), results.getResults(listOf(task.id)))
    }

    @Test
    fun aRunningTaskIsStoppedByItsEndTriggerOnly() {
        val (running, stopped) = CountDownLatch(1) to CountDownLatch(1)
        // This job never ends by itself: execute only signals running, and cancel signals stopped.
        val longJob = object : Job(JobIdFactory()) {
            override fun getJobName() = "PING"

            override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) = running.countDown()

            override fun cancel(taskId: Long, taskName: String) = stopped.countDown()
        }
        val worker = Executors.newSingleThreadExecutor()
        // Power is connected before executeTask, so the run begins from the plugged state.
        power(plugged = true)

        scheduler(worker).executeTask(task("POWER_CONNECTED", endTrigger = "POWER_DISCONNECTED").copy(jobs = listOf(longJob)))
        assertTrue(running.await(30, TimeUnit.SECONDS))
        // A repeated connect event is not the end trigger, so cancel must not have been called and
        // the stopped latch still counts 1.
        power(plugged = true)
        assertEquals(1L, stopped.count)

        power(plugged = false)
        // Disconnecting fires the end trigger, which must cancel the job.
        assertTrue(stopped.await(30, TimeUnit.SECONDS))
        // shutdownNow interrupts the worker so its thread does not outlive the test.
        worker.shutdownNow()
    }
}
