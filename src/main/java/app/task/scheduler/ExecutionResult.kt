package app.task.scheduler

/**
 * What ExecutionChecker decides a task should do now.
 */
enum class ExecutionResult {
    /**
     * TaskDispatcher reads this as ALREADY_IN_PROGRESS.
     */
    DO_NOTHING,
    DO_NOT_HAVE_CONSENT,
    SCHEDULE,
    WAITING_FOR_TRIGGERS,
    EXECUTE_IMMEDIATELY,
    EXECUTE_IMMEDIATELY_IGNORE_DELAY,
    EXECUTE_LATER
}
