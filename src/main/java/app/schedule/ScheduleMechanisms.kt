package app.schedule

import app.storage.DateTimeRepository

/**
 * Gives the mechanism that times each type of schedule.
 */
class ScheduleMechanisms(private val dateTimeRepository: DateTimeRepository) {

    /**
     * The when covers every ScheduleType, so a new type fails to compile until it gets a
     * mechanism.
     */
    fun mechanismFor(schedule: Schedule): Mechanism = when (schedule.type) {
        ScheduleType.IMMEDIATE -> immediate
        ScheduleType.PERIODIC -> periodic
        ScheduleType.RECURRING -> recurring
    }

    interface Mechanism {
        /**
         * Whether the schedule may run now whatever delay it carries.
         */
        fun ignoresDelay(schedule: Schedule): Boolean

        /**
         * Whether a run started for the schedule's due time, so that time starts no second run.
         */
        fun isInProgress(schedule: Schedule): Boolean

        /**
         * The schedule after its run number [count] finished at [time].
         */
        fun nextSchedule(schedule: Schedule, count: Int, time: Long): Schedule
    }

    /**
     * Runs at once and never reports a run in progress. nextSchedule records the run and clears
     * startTimeSync, leaving the due time unchanged.
     */
    private val immediate = object : Mechanism {
        override fun ignoresDelay(schedule: Schedule) = true

        override fun isInProgress(schedule: Schedule) = false

        override fun nextSchedule(schedule: Schedule, count: Int, time: Long) =
            schedule.copy(currentExecutionCount = count, lastSuccessfulExecutionTime = time, startTimeSync = 0L)
    }

    /**
     * Due at scheduleExecutionTime. The next run is a repeat period after the last one ended and
     * carries that period as its delay, so it waits for its alarm; a run counts as in progress for
     * a period from its start.
     */
    private val periodic = object : Mechanism {
        // A due time equal to now already counts as due.
        override fun ignoresDelay(schedule: Schedule) =
            schedule.scheduleExecutionTime <= dateTimeRepository.currentTimeMillis()

        // startTimeSync 0 means no run has started. A run counts only if it started at or after
        // the due time, and only for one period: start 10000 with period 3600000 blocks until
        // 3610000.
        override fun isInProgress(schedule: Schedule) = schedule.startTimeSync > 0L &&
            schedule.startTimeSync >= schedule.scheduleExecutionTime &&
            dateTimeRepository.currentTimeMillis() < schedule.startTimeSync + schedule.repeatPeriod

        // Counted from when the run ended, not from its due time: end 5000 with period 60000 gives
        // 65000, so a late run pushes later ones back.
        override fun nextSchedule(schedule: Schedule, count: Int, time: Long) = schedule.copy(
            currentExecutionCount = count,
            lastSuccessfulExecutionTime = time,
            scheduleExecutionTime = time + schedule.repeatPeriod,
            linearDelay = schedule.repeatPeriod,
            startTimeSync = 0L
        )
    }

    /**
     * Runs whenever its triggers match; between runs the task waits for them.
     */
    private val recurring = object : Mechanism {
        // Same shape as immediate: it never waits for a delay and never blocks a second run.
        override fun ignoresDelay(schedule: Schedule) = true

        override fun isInProgress(schedule: Schedule) = false

        override fun nextSchedule(schedule: Schedule, count: Int, time: Long) =
            schedule.copy(currentExecutionCount = count, lastSuccessfulExecutionTime = time, startTimeSync = 0L)
    }
}
