/*
 * Runs tasks from the bundled task_config raw resource end to end. Each named task's job names go
 * through JobFactory, the jobs run under TaskExecutor into the locator's result repository, and
 * the stored results are read back sorted by job type. The speed task runs against a local speed
 * test stub with shortened phases. A send-results job then posts the stored rows to the backend
 * stub, whose single request body is checked. The default HTTPS socket factory is swapped to reach
 * the backend and put back after each test, and both stubs are closed.
 */
package app.jobs

import android.os.Build
import app.jobs.results.AppState
import app.jobs.results.ReflectionResult
import app.measure.callback.JobResult
import app.measurement.model.ConfigResult
import app.measurement.model.ReflectionConfig
import app.measurement.model.TaskItem
import app.sdk.core.NetworkTrafficRepository
import app.task.scheduler.TaskExecutor
import app.task.scheduler.TestTasks
import cellular.task.check.JobClassChecker
import javax.net.ssl.HttpsURLConnection
import meteor.test.and.grade.internet.connection.speed.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.MeasurementBackendStub
import stub.speedtest.SpeedTestServerStub

/**
 * The bundled tasks' jobs, as the job factory builds them, run by the task executor; the speed
 * task's against the speed test stand-in, its stored results sent to the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BundledTasksTest {
    private val kit = JobKit()
    private val locator = kit.locator
    private val factory = JobFactory(locator)
    /**
     * Parsing the bundled resource must give ConfigResult.Success; any other result fails every
     * test here with a cast error while the class is being built.
     */
    private val bundled = kit.app.resources.openRawResource(R.raw.task_config).reader().readText()
        .let { (locator.getConfigMapper().parse(it) as ConfigResult.Success).config.measurementConfig }
    private val server = SpeedTestServerStub(40_000_000L, 40_000_000L)
    private val backend = MeasurementBackendStub()
    /**
     * Kept so tearDown can put back the process-wide default that the speed test replaces.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        // The default factory is static on HttpsURLConnection, so leaving the stub's factory in
        // place would affect every later HTTPS connection in the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        backend.close()
        server.close()
    }

    /** Runs the bundled task [name] as task [id] to its end; returns its stored results by job type. */
    private fun run(name: String, id: Long): List<JobResult> {
        // single fails if the bundled config has no task of that name or more than one, and the !!
        // fails on a job name the factory does not build.
        val jobs = bundled.taskItemConfigs.single { it.name == name }.jobNames.map { factory.createJobByName(it)!! }
        // copy keeps the rest of the test task but gives it the built jobs and the locator's
        // result and config repositories, so results land where the final read looks.
        val task = TestTasks.task(name, id)
            .copy(jobs = jobs, jobResultRepository = locator.jobResultRepository, configRepository = locator.configRepository())
        // The task's jobs must pass JobClassChecker before the task is run.
        assertTrue(JobClassChecker(locator.databaseHelper()).hasRequiredClasses(task))
        // The executor's runner calls run directly on the calling thread, which the read right
        // after start relies on. Results are addressed to the backend stub's /results path.
        TaskExecutor({ it.run() }, locator.alarmScheduler(), NetworkTrafficRepository(), { backend.baseUrl() + "/results" })
            .start(task, false)
        // Sorting by jobType makes the order independent of when each job stored its result, e.g.
        // DOWNLOAD_SPEED, LATENCY, UPLOAD_SPEED for the speed task.
        return locator.jobResultRepository.getResults(listOf(id)).sortedBy { it.jobType }
    }

    @Test
    fun theSpeedTaskStoresItsThreeResultsAndTheReportCarriesThemWithTheWifiFlag() {
        // Connections to the backend stub use its client socket factory so they can complete.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory())
        // The stored secret carries the backend stub's URL, and consent is marked given, both
        // before the send-results job runs.
        TestJobs.storeSecret(locator, backend.baseUrl())
        locator.gdprConsentRepository.markGdprConsentGiven(true)
        // Uses the bundled task items and shortens the speed test: 600 ms download and upload with
        // 100 ms monitoring, one thread each, three pings with no delay, and each phase aimed at
        // one stub endpoint named "stub".
        TestJobs.storeConfig(locator) { measurement ->
            measurement.copy(taskItemConfigs = bundled.taskItemConfigs, speedTestConfig = measurement.speedTestConfig.let {
                it.copy(downloadTestDurationMs = 600, downloadMonitorIntervalMs = 100, downloadThreads = 1, latencyCount = 3,
                    latencyDelayMs = 0, uploadTestDurationMs = 600, uploadMonitorIntervalMs = 100, uploadThreads = 1,
                    pingConfig = it.pingConfig.copy(
                        latencyItems = listOf(TaskItem("${server.baseUrl()}/ping", "stub", 1)),
                        downloadItems = listOf(TaskItem("${server.baseUrl()}/download?bytes=100000000", "stub", 1)),
                        uploadItems = listOf(TaskItem("${server.baseUrl()}/upload", "stub", 0))
                    ))
            })
        }

        // The speeds_wifi task, run as task 40, must store exactly one result per job.
        assertEquals(listOf("DOWNLOAD_SPEED", "LATENCY", "UPLOAD_SPEED"), run("speeds_wifi", 40L).map { it.jobType })
        // Sends the stored results with no extra items.
        kit.run(factory.createSendResultsJob(JobType.SEND_RESULTS, emptyList()), kit.config())

        // single fails if the backend saw no request or more than one.
        val report = JSONObject(String(backend.requests().single().body))
        // The installation block must carry IS_SPEED_WIFI_ENABLED as 1.
        assertEquals(1, report.getJSONObject("installation").getInt("IS_SPEED_WIFI_ENABLED"))
        val row = report.getJSONArray("reports").getJSONObject(0)
        // The latency name and both CDN fields all come from the "stub" names given to the
        // endpoints.
        assertEquals(listOf("stub", "stub", "stub"), listOf("SP_HTTP_LAT_0_NAME", "SP_CDN", "SP_UL_CDN").map(row::getString))
        // Speeds only need to be positive, since loopback throughput varies; the row is printed on
        // failure.
        assertTrue(row.toString(), row.getLong("SP_DL_SPEED") > 0 && row.getLong("SP_UL_SPEED") > 0)
    }

    @Test
    fun theDailyTaskStoresTheAppStateAndTheReflectionValuesRead() {
        // Asks reflection for one field: MODEL on android.os.Build.
        val entries = JSONObject().put("android.os.Build", JSONArray().put("MODEL"))
        // Besides the bundled task items, only the reflection config changes, to those entries.
        TestJobs.storeConfig(locator) { it.copy(taskItemConfigs = bundled.taskItemConfigs, reflectionConfig = ReflectionConfig(entries)) }

        // Destructuring takes the first two results in job type order; the test expects the
        // AppState result to sort first.
        val (state, reflection) = run("daily", 41L)

        assertTrue(state is AppState)
        // The reflection result is JSON keyed by class, then field, holding the value Build.MODEL
        // has in this runtime.
        assertEquals(JSONObject().put("android.os.Build", JSONObject().put("MODEL", Build.MODEL)).toString(), (reflection as ReflectionResult).reflection)
    }
}
