package app.speedtest.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import app.sdk.core.common.DefaultTelephony
import app.sdk.core.config.ConfigManager
import app.sdk.core.server.ServerRegistry
import app.sdk.core.task.TaskRequest
import app.sdk.engine.net.kit.Engine
import app.sdk.engine.net.kit.monitor.NetworkMonitor
import app.speedtest.control.ApiSpeedTestRunner
import app.speedtest.control.result.ResultDetails
import meteor.test.and.grade.internet.connection.speed.Application
import sdk.device.export.json.ResultJsonWriter
import speedtest.task.SpeedTestTask
import speedtest.task.StateListener
import speedtest.task.TaskState
import java.io.File

/**
 * The speed test service: runs speedtest.task.SpeedTestTask against the configured server and
 * reports its steps to every registered callback. A start while a test runs joins it, as every
 * registered callback hears that test to its end. A saving start also appends the final result
 * as JSON to results.jsonl in the service's files.
 */
class SpeedTestRemoteService : Service() {

    /**
     * Callbacks from other processes. RemoteCallbackList drops an entry once its process dies.
     */
    private val callbacks = RemoteCallbackList<ISpeedTestCallback>()
    private var saving = false
    /**
     * The last step broadcast. Each report broadcasts only the steps after it, so PING_RUNNING
     * itself is never broadcast. Each start resets it.
     */
    private var lastState = TaskState.PING_RUNNING

    /**
     * Reports every step the engine went through since its last state, as the callbacks follow
     * the test step by step: the engine tells a state once it has started the next task, so the
     * step after it has started too (DL_PREPARING comes with DL_STARTED, and the end of the
     * download with DL_RUNNING, UL_PREPARING and UL_STARTED).
     */
    private val reporter = StateListener { result, state ->
        val details = ResultDetails(result.latency, result.downloadSpeed, result.uploadSpeed, result.downloadDuration,
            result.uploadDuration, result.connectionType, result.networkType, time = result.time)
        ApiSpeedTestRunner.readConnection(applicationContext, details)
        val serverProvider = Application.getServerProvider()
        serverProvider.currentResult = details
        // The result is appended before any callback hears JUST_COMPLETED.
        if (state == TaskState.JUST_COMPLETED && saving) {
            ResultJsonWriter(File(filesDir, RESULTS_FILE)).write(details)
        }
        // JUST_COMPLETED is the last step. Any other state stands for the step after it, which has
        // already started.
        val reached = if (state == TaskState.JUST_COMPLETED) state else state.next()
        // From just after lastState up to and including reached, in order. A report whose reached
        // equals lastState broadcasts nothing.
        for (step in TaskState.vals.copyOfRange(lastState.ordinal + 1, reached.ordinal + 1)) {
            broadcast { it.onNewValue(step, details) }
        }
        lastState = reached
        // Cleared only after the final step has been broadcast.
        if (state == TaskState.JUST_COMPLETED) serverProvider.running = false
    }

    private val binder = object : ISpeedTestService.Stub() {
        override fun startSpeedTest(saving: Boolean, mode: Int) {
            val serverProvider = Application.getServerProvider()
            synchronized(serverProvider) {
                // The check and the set happen under the provider's lock, so two starts cannot
                // both get past it. A joining caller returns here and hears the running test.
                if (serverProvider.isTestRunning() && !SpeedTestTask.stopped) return
                // Without endpoints no test starts, running stays unset and the callbacks get
                // STATE_FAILED.
                if (serverProvider.endpoints() == null) {
                    broadcast { it.notifyStateChanged(SpeedTestService.STATE_FAILED) }
                    return
                }
                serverProvider.running = true
            }
            // Reset for this run before the task can report.
            this@SpeedTestRemoteService.saving = saving
            serverProvider.currentResult = null
            lastState = TaskState.PING_RUNNING
            val context = this@SpeedTestRemoteService
            val task = SpeedTestTask(context, DefaultTelephony.provider, ServerRegistry.Defaults.server, reporter,
                NetworkMonitor(context, ServerRegistry.Defaults.server, Engine.getInstance()), null, null, null,
                ConfigManager.getInstance())
            // Holding the task's lock keeps a quick first measurement from finishing before perform
            // has set the first state.
            synchronized(task) {
                // Any mode other than MODE_MANUAL runs as "auto".
                task.perform(TaskRequest(if (mode == SpeedTestService.MODE_MANUAL) "manual" else "auto"))
            }
        }

        override fun registerCallback(callback: ISpeedTestCallback?) {
            // A null callback is ignored.
            callback?.let { callbacks.register(it) }
        }

        override fun unregisterCallback(callback: ISpeedTestCallback?) {
            callback?.let { callbacks.unregister(it) }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Unregisters every callback, so later broadcasts reach none.
        callbacks.kill()
        super.onDestroy()
    }

    /**
     * RemoteCallbackList allows one broadcast at a time. Both the binder thread and the task's
     * reporter call this.
     */
    @Synchronized
    private fun broadcast(call: (ISpeedTestCallback) -> Unit) {
        val count = callbacks.beginBroadcast()
        try {
            for (i in 0 until count) {
                try {
                    call(callbacks.getBroadcastItem(i))
                } catch (e: RemoteException) {
                    // the callback's process is gone; RemoteCallbackList drops it
                }
            }
        } finally {
            // Runs even if a call throws, so the list never stays in a broadcast.
            callbacks.finishBroadcast()
        }
    }

    companion object {
        const val RESULTS_FILE = "results.jsonl"
    }
}
