package e.c.b.e.database

import app.schedule.Schedule

/**
 * A row of the scheduled and currently running task tables. The schedule is kept whole in
 * scheduleType; fields a task does not use keep their defaults.
 */
data class RecordInput(
    val id: Long,
    val name: String,
    val dataEndpoint: String,
    val executeTriggers: String,
    val interruptionTriggers: String,
    val createdAt: Long = 0L,
    val updatedAt: Long,
    val timeoutMillis: Long = 0L,
    val retryCount: Int = 0,
    val jobs: String,
    val scheduleType: Schedule,
    val lastStartTime: Long = 0L,
    val lastEndTime: Long = 0L,
    val nextRunTime: Long = 0L,
    val runtimeMillis: Long = 0L,
    val priority: Int = 0,
    val state: String,
    val isPeriodic: Boolean,
    val isRetry: Boolean = false,
    val isExclusive: Boolean = false,
    val isRescheduled: Boolean,
    val isInterrupted: Boolean = false,
    val isMarked: Boolean,
    val rescheduleOnFailFromThisTaskOnwards: Boolean = false,
    val isDeleted: Boolean = false
)
