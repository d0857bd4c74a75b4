package app.task.scheduler

/**
 * How TaskDispatcher acts on a task: start it now (CAN_START in the foreground, for a run the app
 * asked for), set an alarm for it (READY_TO_EXECUTE at its time, CAN_EXECUTE after its backoff),
 * park it until its triggers match, or leave it: ALREADY_IN_PROGRESS when ExecutionChecker says
 * to do nothing, CANT_EXECUTE_BEFORE_END_OF_LAST_RUN when its schedule has had its last run.
 */
enum class ExecutionState {
    READY_TO_START,
    CAN_START,
    READY_TO_EXECUTE,
    CAN_EXECUTE,
    WAITING_FOR_TRIGGERS,
    /**
     * The task is left as it is, with no alarm and no start.
     */
    ALREADY_IN_PROGRESS,
    /**
     * The schedule has had its last run, so no alarm is set.
     */
    CANT_EXECUTE_BEFORE_END_OF_LAST_RUN
}
