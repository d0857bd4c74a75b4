package app.task.scheduler

/**
 * Told when a task's run has been handled to the end.
 */
interface TaskListener {
    /**
     * Called with the task id once completion handling is over; the dispatcher then drops the
     * listener.
     */
    fun onTaskFinished(taskId: Long)
}
