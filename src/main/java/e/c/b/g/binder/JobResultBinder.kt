/*
 * Receives job callbacks and passes each one to every registered remote JobListener as the
 * matching listener call. Registration and each dispatch lock the listener list. Throttled results
 * share lastResult and lastDispatchTime, and onJobCleared resets both so the next task starts
 * unthrottled.
 */
package e.c.b.g.binder

import app.measure.callback.JobResult
import app.measure.callback.JobResultCallback
import app.storage.DateTimeRepository
import app.scheduling.JobListener
import app.scheduling.JobListenerHost
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Binder that forwards job results to the registered remote [JobListener]s.
 */
class JobResultBinder(private val dateTimeRepository: DateTimeRepository) :
    JobListenerHost.Stub(),
    JobResultCallback<JobResult> {

    private val listeners = CopyOnWriteArrayList<JobListener?>()

    // Binder calls can arrive on any thread, so every access to the listeners is
    // synchronized on the list.

    override fun registerCallback(listener: JobListener?) {
        synchronized(listeners) {
            // Null listeners and ones already in the list are ignored, so each listener is added
            // at most once.
            listener?.takeIf { !listeners.contains(it) }?.let { l -> listeners.add(l) }
        }
    }

    override fun unregisterCallback(listener: JobListener?) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /**
     * The taskName argument is ignored; listeners receive the id carried by the result itself.
     */
    override fun onResult(taskName: String, result: JobResult) {
        synchronized(listeners) {
            listeners.forEach { it?.onTypeResult(result.id(), result.payload()) }
        }
    }

    /**
     * A payload is sent only if it differs from the last one sent and at least 50 ms have passed
     * since then. For example, if the last send was at 1000, a new payload at 1030 is dropped and
     * one at 1050 is sent.
     */
    override fun onThrottledResult(taskName: String, jobName: String, result: JobResult) {
        result.payload().let { rs ->
            rs.takeIf { it != lastResult }?.let {

                // 50ms throttle.
                (lastDispatchTime + 50).takeIf { it <= System.currentTimeMillis() }
                    ?.let {
                        lastDispatchTime = System.currentTimeMillis()
                        lastResult = rs
                        synchronized(listeners) {
                            listeners.forEach { it?.onJobResult(taskName, jobName, rs) }
                        }
                    }
            }
        }
    }

    private var lastResult = ""
    /**
     * With zero, the first throttled payload always passes the time check, because
     * currentTimeMillis is far past 50.
     */
    private var lastDispatchTime: Long = 0

    override fun onError(taskName: String, jobName: String, error: String) {
        synchronized(listeners) {
            listeners.forEach { it?.onJobFailed(taskName, jobName, error) }
        }
    }

    override fun onJobStatus(taskName: String, jobName: String, result: JobResult?) {
        synchronized(listeners) {
            // A null result reaches listeners as an empty payload string.
            listeners.forEach { it?.onJobDone(taskName, jobName, result?.payload() ?: "") }
        }
    }

    override fun onJobCleared(taskName: String) {
        // Reset our state.
        lastResult = ""
        lastDispatchTime = 0
        synchronized(listeners) {
            listeners.forEach { it?.onFinished(taskName) }
        }
    }
}
