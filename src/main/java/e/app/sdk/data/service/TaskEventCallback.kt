package e.app.sdk.data.service

/**
 * Events of the SDK's tasks and their jobs, as the app hears them.
 */
interface TaskEventCallback {
    fun onTaskStarted(taskId: String)
    fun onTaskStopped(taskId: String)
    fun onTaskJobError(taskId: String, jobId: String, error: String)
    /**
     * Only event and the job details may be null; ids and error never are.
     */
    fun onTaskEvent(taskId: String, event: String?)
    fun onJobStarted(taskId: String, jobId: String, details: String?)
    fun onJobStopped(taskId: String, jobId: String, details: String?)
}
