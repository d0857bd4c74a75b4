package app.schedule

/**
 * IMMEDIATE runs once at once and is never stored; PERIODIC repeats up to the schedule's limit;
 * RECURRING repeats without end and waits for its triggers between runs.
 */
enum class ScheduleType {
    /**
     * Each value needs its own branch in ScheduleMechanisms.mechanismFor.
     */
    IMMEDIATE,
    PERIODIC,
    RECURRING
}
