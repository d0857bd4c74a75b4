/*
 * Drives ApiSpeedTestRunner end to end against a local SpeedTestServerStub under Robolectric,
 * recording every state the listener reports and the last result. Each test builds a runner
 * through runner(), which passes in the probes, a JSON writer and a server provider that hands
 * over the shared PreferencesManager, and then shortens both transfer phases. The listener's
 * refresh call releases the latch, so a test waits on over and then reads states and last. The
 * first test checks that the speeds fall within fixed kbps bands. The second checks that no server
 * means no start, and that an unreachable server stops the run at the ping phase.
 */
package app.speedtest.control

import app.remotejob.RemoteJobUseCase
import app.speedtest.control.probe.LatencyProbe
import app.speedtest.control.probe.ThroughputProbe
import app.speedtest.control.result.ResultDetails
import app.speedtest.prefs.PreferencesManager
import e.c.b.d.tasks.TaskEventForwarder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.device.export.json.ResultJsonWriter
import speedtest.task.TaskState
import stub.speedtest.SpeedTestServerStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiSpeedTestRunnerTest {

    /**
     * The provider lambda returns this same instance, so a test chooses the server by setting
     * speedTestServer on it before calling start.
     */
    private val preferences = PreferencesManager(RuntimeEnvironment.getApplication())
    /**
     * Written only inside synchronized(states) in the listener. The test reads it after the latch
     * has opened.
     */
    private val states = mutableListOf<TaskState>()
    private var last: ResultDetails? = null
    /**
     * A single count, so the first refresh releases the waiter and any later countDown does
     * nothing.
     */
    private val over = CountDownLatch(1)

    private fun runner() = ApiSpeedTestRunner(TaskEventForwarder(RemoteJobUseCase(RuntimeEnvironment.getApplication())),
        ResultJsonWriter(null), LatencyProbe(), ThroughputProbe(), ServerProvider { preferences }).apply {
        // Short transfer phases keep each run quick. The speed bands asserted below must still
        // hold at this duration.
        downloadDurationMs = 400
        uploadDurationMs = 400
        setListener(object : SpeedTestControl.ServiceStateListener {
            // The tests treat refresh as the end of a run.
            override fun refresh() = over.countDown()
            override fun onNewValue(status: TaskState, result: ResultDetails) {
                synchronized(states) { states += status; last = result }
            }
        })
    }

    @Test
    fun measuresPingDownloadAndUploadAgainstTheConfiguredServer() {
        // The latch wait happens inside use, so the stub stays open for the whole run.
        SpeedTestServerStub(8_000_000, 4_000_000).use { server ->
            preferences.speedTestServer = server.baseUrl()
            assertTrue(runner().start())
            assertTrue(over.await(60, TimeUnit.SECONDS))
        }
        // The run must end in JUST_COMPLETED. containsAll ignores order and repeats, so the run
        // only has to have passed through ping, download preparation and upload start at some
        // point.
        assertEquals(TaskState.JUST_COMPLETED, states.last())
        assertTrue(states.containsAll(listOf(TaskState.PING_RUNNING, TaskState.DL_PREPARING, TaskState.UL_STARTED)))
        val result = last!!
        assertTrue(result.latency >= 0)
        // The message shows the measured kbps when the value misses the band.
        assertTrue("download ${result.downloadSpeed} kbps", result.downloadSpeed in 4_000..9_000)
        assertTrue("upload ${result.uploadSpeed} kbps", result.uploadSpeed in 2_000..5_000)
    }

    @Test
    fun noServerStartsNothingAndAnUnreachableOneEndsAfterAFailedPing() {
        // With no server set, start returns false and the test goes on without waiting.
        assertFalse(runner().start())

        // A loopback address that the test expects nothing to answer, so the ping phase fails.
        preferences.speedTestServer = "http://127.0.0.1:9"
        assertTrue(runner().start())
        assertTrue(over.await(60, TimeUnit.SECONDS))
        // The run stops at PING_RUNNING, and the following assertion checks that this state itself
        // reports an error, so a run that stops there counts as failed.
        assertEquals(TaskState.PING_RUNNING, states.last())
        assertTrue(TaskState.PING_RUNNING.errorHasOccurred())
    }
}
