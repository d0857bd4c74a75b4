/*
 * Gets the JOB_RESULT binder from ApplicationFlags and registers a RemoteJobUseCase callback
 * through the JobListenerHost interface. It then feeds the binder a sequence of events. heard
 * records, in order, what the use case's TaskEventCallback receives, and the test compares it with
 * one expected list.
 */
package e.c.b.g.binder

import app.core.ApplicationFlags
import app.measure.callback.JobResult
import app.remotejob.RemoteJobUseCase
import app.scheduling.JobListenerHost
import e.app.sdk.data.service.TaskEventCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobResultBinderTest {
    /**
     * Each callback method appends a tagged string, so both the content and the order of calls
     * reach the final assertion.
     */
    private val heard = mutableListOf<String>()

    private val useCase = RemoteJobUseCase(RuntimeEnvironment.getApplication()).apply {
        data = object : TaskEventCallback {
            override fun onTaskStarted(taskId: String) { heard += "started $taskId" }
            override fun onTaskStopped(taskId: String) { heard += "stopped $taskId" }
            override fun onTaskJobError(taskId: String, jobId: String, error: String) { heard += "error $error" }
            override fun onTaskEvent(taskId: String, event: String?) { heard += "event $taskId" }
            override fun onJobStarted(taskId: String, jobId: String, details: String?) { heard += "job $taskId/$jobId" }
            override fun onJobStopped(taskId: String, jobId: String, details: String?) { heard += "done $jobId" }
        }
    }

    private val result = object : JobResult() {
        override val id = 7L
        override val taskId = 1L
        override val taskName = "task"
        override val jobType = "LATENCY"
        override val dataEndpoint = ""
        override val timeOfResult = 1000L
    }

    @Test
    fun theUseCasesCallbackHearsEachEventOnceUntilItUnregisters() {
        val binder = ApplicationFlags.getBinderFactory().createBinder(BinderType.JOB_RESULT) as JobResultBinder
        val host = JobListenerHost.Stub.asInterface(binder)
        val callback = RemoteJobUseCase.RemoteCallback(useCase)
        host.registerCallback(callback)
        // The same callback is registered twice; the expected list shows each event arriving only
        // once despite this.
        host.registerCallback(callback)

        // The expected "event 7" carries this result's id (7), not its taskId (1). The "ignored"
        // argument appears in no entry.
        binder.onResult("ignored", result)
        binder.onThrottledResult("1", "latency", result)
        binder.onThrottledResult("1", "latency", result)
        binder.onJobStatus("1", "latency", null)
        binder.onJobCleared("latency")
        // After unregistering, no further event reaches the use case, which is why no "error late"
        // entry is expected from onError.
        host.unregisterCallback(callback)
        binder.onError("1", "latency", "late")

        // Six binder calls before the unregister produce four entries, including the two identical
        // throttled results.
        assertEquals(listOf("event 7", "job 1/latency", "done latency", "stopped latency"), heard)
    }
}
