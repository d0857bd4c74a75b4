/*
 * Each test runs one job through the SDK's task scheduler and compares the strings the forwarder's
 * listener recorded. The init block stores a config with the echo server as the IP lookup and no
 * latency targets, attaches the listener, serves the SDK service and binds the use case. It then
 * idles the main looper so the binding completes before a test starts.
 */
package app.remotejob

import android.os.Looper
import app.core.ApplicationFlags
import app.jobs.JobFactory
import app.jobs.TestJobs
import app.schedule.Schedule
import app.task.scheduler.TestTasks
import com.raltatia.sdk.data.task.awaitSdkExecutor
import com.raltatia.sdk.data.task.serveTaskSdkService
import com.raltatia.sdk.data.task.takeSdkProcess
import e.c.b.d.tasks.TaskEventForwarder
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.ipecho.IpEchoStub

/**
 * The app's use case bound to the SDK service's job result binder, with a listener on its
 * forwarder, while the SDK's scheduler runs an immediate task.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteJobUseCaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val echo = IpEchoStub()
    /**
     * The listener may be called off the test thread, so the list is synchronized.
     */
    private val heard = Collections.synchronizedList(mutableListOf<String>())
    private val useCase = RemoteJobUseCase(app)

    init {
        takeSdkProcess(app)
        // The latency list is emptied so the LATENCY job has no endpoints and fails with
        // NO_ENDPOINTS; IP collection is on so PUBLIC_IP reports a result.
        TestJobs.storeConfig(ApplicationFlags) { config ->
            config.copy(
                backgroundConfig = config.backgroundConfig.copy(ipLookupUrl = echo.url(), ipCollectionEnabled = true),
                speedTestConfig = config.speedTestConfig.let { it.copy(pingConfig = it.pingConfig.copy(latencyItems = emptyList())) }
            )
        }
        // Job start and job stop both record "result", and every task event records "task end", so
        // repeats are expected.
        TaskEventForwarder(useCase).listener = object : TaskEventForwarder.TaskEventListener {
            override fun onStarted() { heard += "connected" }
            override fun onTaskStarted(taskId: String) { heard += "started $taskId" }
            override fun onTaskStopped(taskId: String) { heard += "stopped $taskId" }
            override fun onTaskJobError(taskId: String, jobId: String, error: String) { heard += "error $jobId $error" }
            override fun onTaskEvent(taskId: String, event: String?) { heard += "task end" }
            override fun onJobStarted(taskId: String, jobId: String, details: String?) { heard += "result $jobId" }
            override fun onJobStopped(taskId: String, jobId: String, details: String?) { heard += "result $jobId" }
        }
        // The service is served before the bind, and the looper is idled so the connection
        // completes and "connected" is recorded.
        serveTaskSdkService(app)
        useCase.bind()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = echo.close()

    /** Has the SDK's scheduler run an immediate task of the one job, and waits until it is over. */
    private fun runTask(job: String) {
        ApplicationFlags.taskScheduler().executeTask(TestTasks.task("events").copy(
            schedule = Schedule(), startTriggers = emptyList(), endTriggers = emptyList(), isExclusive = false,
            jobs = listOf(JobFactory(ApplicationFlags).createJobByName(job)!!), jobResultRepository = ApplicationFlags.jobResultRepository,
            configRepository = ApplicationFlags.configRepository()
        ))
        // Waits for the SDK executor, so every callback has arrived before the test checks the
        // list.
        awaitSdkExecutor()
    }

    @Test
    fun aTasksEventsReachTheForwardersListenerInOrder() {
        runTask("PUBLIC_IP")

        // distinct() folds the repeated "result" and "task end" entries into one of each.
        assertEquals(listOf("connected", "result PUBLIC_IP", "task end"), heard.distinct())
    }

    @Test
    fun aJobFailureArrivesAsATaskJobError() {
        runTask("LATENCY")

        // No distinct() here: the exact list has no result and no task end after the error.
        assertEquals(listOf("connected", "error LATENCY NO_ENDPOINTS"), heard)
    }

    @Test
    fun afterUnbindingNothingArrives() {
        // Unbinding, then idling, lets the disconnect complete; clearing drops the "connected"
        // entry from setup.
        useCase.unbind()
        shadowOf(Looper.getMainLooper()).idle()
        heard.clear()

        runTask("PUBLIC_IP")

        // Once the use case is unbound, running a task sends nothing to the listener.
        assertEquals(emptyList<String>(), heard)
    }
}
