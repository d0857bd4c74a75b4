package app.job

import android.util.Log
import app.measure.callback.JobResult
import app.measure.callback.JobResultCallback

/**
 * Passes what the scheduler learns about tasks the app asked for to the app's current callback.
 */
class JobResultProcessor {
    val callbacks = Callbacks()

    fun reportFailure(taskName: String, jobName: String, error: String) {
        Log.d("JobResultProcessor", "[$taskName:$jobName] failed: $error")
        // With no callback set, the failure is only logged.
        callbacks.current()?.onError(taskName, jobName, error)
    }

    /**
     * The one callback listening now, if any.
     */
    class Callbacks {
        /**
         * Volatile, so a callback set on one thread is seen by the reporting thread. set(null)
         * stops delivery.
         */
        @Volatile
        private var callback: JobResultCallback<JobResult>? = null

        fun current(): JobResultCallback<JobResult>? = callback

        fun set(callback: JobResultCallback<JobResult>?) {
            this.callback = callback
        }
    }
}
