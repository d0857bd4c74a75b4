package app.speedtest.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import app.remotejob.RemoteJobUseCase
import app.speedtest.control.ApiSpeedTestRunner
import app.speedtest.control.SpeedTestControl
import app.speedtest.control.probe.LatencyProbe
import app.speedtest.control.probe.ThroughputProbe
import app.speedtest.control.result.ResultDetails
import e.c.b.d.tasks.TaskEventForwarder
import meteor.test.and.grade.internet.connection.speed.Application
import sdk.device.export.json.ResultJsonWriter
import speedtest.task.TaskState
import java.io.File

/**
 * The speed test service: runs tests with the probes against the configured server and reports
 * them to every registered callback. A saving start also appends the final result as JSON to
 * results.jsonl in the service's files.
 */
class SpeedTestRemoteService : Service() {

    private val callbacks = RemoteCallbackList<ISpeedTestCallback>()
    private var saving = false

    private val reporter = object : SpeedTestControl.ServiceStateListener {
        override fun refresh() = broadcast { it.notifyStateChanged(SpeedTestService.STATE_CONNECTED) }

        override fun onNewValue(status: TaskState, result: ResultDetails) {
            if (status == TaskState.JUST_COMPLETED && saving) {
                ResultJsonWriter(File(filesDir, RESULTS_FILE)).write(result)
            }
            broadcast { it.onNewValue(status, result) }
        }
    }

    private lateinit var runner: ApiSpeedTestRunner

    private val binder = object : ISpeedTestService.Stub() {
        override fun startSpeedTest(saving: Boolean, mode: Int) {
            this@SpeedTestRemoteService.saving = saving
            if (!runner.start()) {
                broadcast { it.notifyStateChanged(SpeedTestService.STATE_FAILED) }
            }
        }

        override fun registerCallback(callback: ISpeedTestCallback?) {
            callback?.let { callbacks.register(it) }
        }

        override fun unregisterCallback(callback: ISpeedTestCallback?) {
            callback?.let { callbacks.unregister(it) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        runner = ApiSpeedTestRunner(TaskEventForwarder(RemoteJobUseCase(this)), ResultJsonWriter(null),
            LatencyProbe(), ThroughputProbe(), Application.getServerProvider())
        runner.setListener(reporter)
        runner.bindService(this)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        runner.setListener(null)
        runner.unbindService(this)
        callbacks.kill()
        super.onDestroy()
    }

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
            callbacks.finishBroadcast()
        }
    }

    companion object {
        const val RESULTS_FILE = "results.jsonl"
    }
}
