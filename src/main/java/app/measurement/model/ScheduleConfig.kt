package app.measurement.model

import app.schedule.ScheduleType

/**
 * How a configured task is scheduled; times in milliseconds, repeatCount -1 for no limit.
 */
data class ScheduleConfig(
    val type: ScheduleType = ScheduleType.IMMEDIATE,
    val initialDelay: Long = 0L,
    val repeatPeriod: Long = 0L,
    val repeatCount: Int = 0,
    val isWifiRequired: Boolean = false,
    val requiresConsent: Boolean = false
)
