package app.schedule

/**
 * When and how often a task runs. Times are UTC milliseconds; -1 as lastSuccessfulExecutionTime
 * means the task never ran, -1 as repeatCount means no limit.
 */
data class Schedule(
    val initialDelay: Long = 0L,
    val repeatPeriod: Long = 0L,
    val repeatCount: Int = 0,
    val currentExecutionCount: Int = 0,
    val lastSuccessfulExecutionTime: Long = -1L,
    val scheduleExecutionTime: Long = 0L,
    val startTimeSync: Long = 0L,
    val type: ScheduleType = ScheduleType.IMMEDIATE,
    val backoffPolicy: Int = 0,
    val linearDelay: Long = 0L,
    val exponentialDelay: Long = 0L,
    val deadline: Long = 0L,
    val isWifiRequired: Boolean = false,
    val requiresConsent: Boolean = false,
    val isPrivacySensitive: Boolean = false
) {
    val isImmediate: Boolean get() = type == ScheduleType.IMMEDIATE

    val isRecurring: Boolean get() = type == ScheduleType.RECURRING

    companion object {
        /**
         * One shared instance: an IMMEDIATE schedule with repeat count 0 that has never run
         * (lastSuccessfulExecutionTime -1). Every field is a val, so sharing it is fine.
         */
        val DEFAULT = Schedule()
    }
}
