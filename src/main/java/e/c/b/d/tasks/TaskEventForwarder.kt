/*
 * Registers itself as both the data callback and the completion listener of the given UseCase. It
 * then relays each task and job event, and reports the completion as onStarted, to whichever
 * TaskEventListener is set at that moment.
 */
package e.c.b.d.tasks

import e.app.sdk.data.service.TaskEventCallback
import app.remotejob.UseCase

class TaskEventForwarder(
    private val sdkServiceDataSource: UseCase<TaskEventCallback>
) : TaskEventCallback, UseCase.CompletionListener {

    interface TaskEventListener {
        fun onStarted()
        fun onTaskStarted(taskId: String)
        fun onTaskStopped(taskId: String)
        fun onTaskJobError(taskId: String, jobId: String, error: String)
        fun onTaskEvent(taskId: String, event: String?)
        fun onJobStarted(taskId: String, jobId: String, details: String?)
        fun onJobStopped(taskId: String, jobId: String, details: String?)
    }

    /**
     * Registration happens in the constructor, so any event delivered before listener is assigned
     * is dropped by the null-safe calls.
     */
    init {
        sdkServiceDataSource.data = this
        sdkServiceDataSource.listener = this
    }

    /**
     * Read on every event, so the listener can be swapped or cleared at any time.
     */
    var listener: TaskEventListener? = null

    /**
     * The UseCase's completion is what the listener sees as onStarted.
     */
    override fun onComplete() {
        listener?.onStarted()
    }

    override fun onTaskStarted(taskId: String) {
        listener?.onTaskStarted(taskId)
    }

    override fun onTaskStopped(taskId: String) {
        listener?.onTaskStopped(taskId)
    }

    override fun onTaskJobError(taskId: String, jobId: String, error: String) {
        listener?.onTaskJobError(taskId, jobId, error)
    }

    override fun onTaskEvent(taskId: String, event: String?) {
        listener?.onTaskEvent(taskId, event)
    }

    override fun onJobStarted(taskId: String, jobId: String, details: String?) {
        listener?.onJobStarted(taskId, jobId, details)
    }

    override fun onJobStopped(taskId: String, jobId: String, details: String?) {
        listener?.onJobStopped(taskId, jobId, details)
    }
}
