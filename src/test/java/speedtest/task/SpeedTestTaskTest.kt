/*
 * Drives SpeedTestTask's step sequencing and its recording of connection changes, without any real
 * measurement. The task helper queues one MeasurementTask per name, and each one's start only
 * appends that name to started. Every state the task reports is collected in states.
 * SpeedTestTask.stopped is static, so clearStop resets it after each test, or a stop would carry
 * into the next test.
 */
package speedtest.task

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import app.sdk.core.common.DefaultTelephony
import app.sdk.core.config.ConfigManager
import app.sdk.core.server.ServerRegistry
import app.sdk.engine.net.kit.Engine
import app.sdk.engine.net.kit.monitor.NetworkMonitor
import app.sdk.engine.net.kit.test.task.MeasurementTask
import app.sdk.engine.net.kit.test.task.SpeedTestResult
import app.sdk.engine.net.kit.test.task.SpeedTestResult.Phase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class SpeedTestTaskTest {

    private val context = RuntimeEnvironment.getApplication()
    private val states = mutableListOf<TaskState>()
    private val started = mutableListOf<String>()

    private fun task(vararg steps: String) = SpeedTestTask(context, DefaultTelephony.provider,
        ServerRegistry.Defaults.server, { _, state -> states += state },
        NetworkMonitor(context, ServerRegistry.Defaults.server, Engine.getInstance()), null, null, null,
        ConfigManager.getInstance()).apply {
        // Setting result and state by hand puts the task past its ping step, so the first
        // onTaskFinished moves on to the first queued step.
        result = SpeedTestResult(networkMonitor.getConnectionType())
        state = TaskState.PING_RUNNING
        steps.forEach { name ->
            addTask(object : MeasurementTask() {
                override fun start(result: SpeedTestResult, context: Context?) { started += name }
                override fun measure(result: SpeedTestResult) = Unit
            })
        }
    }

    @After
    fun clearStop() {
        SpeedTestTask.stopped = false
    }

    @Test
    fun downloadStepsJumpToUploadLateCallbacksAreDroppedAndCompletionIsToldOnce() {
        val task = task("download", "upload")
        var completions = 0
        task.listeners += CompletionListener { completions++ }
        // Four callbacks are traced here. The first ends ping, giving DL_PREPARING and starting
        // download. The second gives UL_PREPARING and starts upload. The third gives
        // JUST_COMPLETED and one completion. The fourth, made after ALREADY_COMPLETED, reports
        // nothing.
        repeat(4) { task.onTaskFinished(task.result) }

        assertEquals(listOf(TaskState.DL_PREPARING, TaskState.UL_PREPARING, TaskState.JUST_COMPLETED), states)
        assertEquals(listOf("download", "upload"), started)
        assertEquals(TaskState.ALREADY_COMPLETED, task.state)
        assertEquals(1, completions)

        val stopped = task("late")
        // While the static stop flag is set, a finish callback neither changes state nor starts
        // the queued late step.
        SpeedTestTask.stopped = true
        stopped.onTaskFinished(stopped.result)
        assertEquals(TaskState.PING_RUNNING, stopped.state)
        assertEquals(listOf("download", "upload"), started)
    }

    @Test
    fun recordsAConnectionTypeChangeAndA2gTo4gSwitchOnce() {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        val task = task()
        // The device reports mobile LTE while the result starts as Wi-Fi, so LATENCY records 13,
        // the LTE type. Setting networkType then leads DOWNLOAD to record a second change, and
        // UPLOAD adds none.
        task.result = SpeedTestResult(ConnectivityManager.TYPE_WIFI)
        task.updateReliability(Phase.LATENCY)
        task.result.networkType = TelephonyManager.NETWORK_TYPE_GPRS
        task.updateReliability(Phase.DOWNLOAD)
        task.updateReliability(Phase.UPLOAD)

        assertEquals(listOf(13 to Phase.LATENCY, 7 to Phase.DOWNLOAD), task.result.connectionChanges)
    }
}
