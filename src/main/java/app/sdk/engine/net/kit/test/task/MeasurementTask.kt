package app.sdk.engine.net.kit.test.task

import android.content.Context
import android.util.Log
import speedtest.task.SpeedTestTask
import java.io.IOException

/**
 * One step of a speed test: start() measures into the shared result on a thread of its own, then
 * tells the callback. A measurement that fails leaves its value unmeasured and still tells it.
 */
abstract class MeasurementTask {

    interface Callback {
        fun onTaskFinished(result: SpeedTestResult)
    }

    @JvmField
    var callback: Callback? = null

    /** The speed test's stop flag, which ends a measurement early. */
    protected val stop = { SpeedTestTask.stopped }

    open fun start(result: SpeedTestResult, context: Context?) {
        Thread({
            try {
                // Only IOException is caught; any other exception ends the thread without calling
                // back.
                measure(result)
            } catch (e: IOException) {
                Log.w("MeasurementTask", "${javaClass.simpleName} failed", e)
            }
            // Runs on the task's own thread, after a failed measurement too.
            callback?.onTaskFinished(result)
        }, "speed-test-task").start()
    }

    protected abstract fun measure(result: SpeedTestResult)
}
