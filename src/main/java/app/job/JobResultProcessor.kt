package app.job

import android.util.Log
import app.measure.callback.JobResult

/**
 * Passes what the scheduler learns about tasks the app asked for to the app's current callback.
 */
class JobResultProcessor {
    val callbacks = Callbacks()

    fun reportFailure(taskName: String, jobName: String, error: String) {
        Log.d("JobResultProcessor", "[$taskName:$jobName] failed: $error")
        callbacks.current()?.onTaskFailed(taskName, jobName, error)
    }

    interface Callback {
        fun reportResult(taskName: String, result: JobResult)

        fun onTaskCancelled(taskName: String)

        fun onTaskFailed(taskName: String, jobName: String, error: String)

        fun onResultRecorded(taskName: String, jobName: String, result: JobResult)

        fun onJobCompleted(taskName: String, jobName: String, result: JobResult?)
    }

    /**
     * The one callback listening now, if any.
     */
    class Callbacks {
        @Volatile
        private var callback: Callback? = null

        fun current(): Callback? = callback

        fun set(callback: Callback?) {
            this.callback = callback
        }
    }
}
