package app.sdk.core.task

/** A task that runs once and is marked finished at its end. */
abstract class BaseTask {
    /**
     * Volatile so a finish marked on one thread is seen by others.
     */
    @Volatile
    var finished = false
        private set

    fun markFinished() {
        finished = true
    }
}
