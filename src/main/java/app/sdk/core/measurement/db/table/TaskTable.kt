/*
 * Defines the column layout and row mapping shared by the scheduled and the currently running task
 * tables, which differ only in name. Each RecordInput field maps to its own column, except the
 * schedule. The schedule is written as a JSON object and rebuilt from it on read, with
 * Schedule.DEFAULT filling any missing key. Flags are stored as integers and read back by testing
 * for nonzero.
 */
package app.sdk.core.measurement.db.table

import android.content.ContentValues
import android.database.Cursor
import app.schedule.Schedule
import app.schedule.ScheduleType
import e.c.b.e.database.RecordInput
import org.json.JSONObject

/**
 * The scheduled and the currently running tasks share this shape; the schedule is stored as JSON.
 */
abstract class TaskTable(name: String) : SqlTable<RecordInput>(
    name,
    "id INTEGER PRIMARY KEY, name TEXT NOT NULL, data_endpoint TEXT, execute_triggers TEXT, " +
        "interruption_triggers TEXT, created_at INTEGER, updated_at INTEGER, timeout_millis INTEGER, " +
        "retry_count INTEGER, jobs TEXT, schedule_type TEXT, last_start_time INTEGER, " +
        "last_end_time INTEGER, next_run_time INTEGER, runtime_millis INTEGER, priority INTEGER, " +
        "state TEXT NOT NULL, is_periodic INTEGER, is_retry INTEGER, is_exclusive INTEGER, " +
        "is_rescheduled INTEGER, is_interrupted INTEGER, is_marked INTEGER, " +
        "reschedule_on_fail_from_this_task_onwards INTEGER, is_deleted INTEGER"
) {
    /**
     * Nullable text columns come back as empty strings, while a null name or state throws. With
     * the platform cursor a NULL integer reads as 0, so a NULL flag reads as false. A NULL
     * schedule_type parses as an empty object, giving Schedule.DEFAULT unchanged.
     */
    override fun fromCursor(cursor: Cursor) = RecordInput(
        getLong("id", cursor),
        getString("name", cursor)!!,
        getString("data_endpoint", cursor).orEmpty(),
        getString("execute_triggers", cursor).orEmpty(),
        getString("interruption_triggers", cursor).orEmpty(),
        getLong("created_at", cursor),
        getLong("updated_at", cursor),
        getLong("timeout_millis", cursor),
        getInt("retry_count", cursor),
        getString("jobs", cursor).orEmpty(),
        scheduleFromJson(JSONObject(getString("schedule_type", cursor) ?: "{}")),
        getLong("last_start_time", cursor),
        getLong("last_end_time", cursor),
        getLong("next_run_time", cursor),
        getLong("runtime_millis", cursor),
        getInt("priority", cursor),
        getString("state", cursor)!!,
        getBoolean("is_periodic", cursor),
        getBoolean("is_retry", cursor),
        getBoolean("is_exclusive", cursor),
        getBoolean("is_rescheduled", cursor),
        getBoolean("is_interrupted", cursor),
        getBoolean("is_marked", cursor),
        getBoolean("reschedule_on_fail_from_this_task_onwards", cursor),
        getBoolean("is_deleted", cursor)
    )

    /**
     * Every column is written, so an update overwrites the whole row. Booleans put into
     * ContentValues are bound as 1 or 0, which matches getBoolean's nonzero test.
     */
    override fun toContentValues(item: RecordInput) = ContentValues().apply {
        put("id", item.id)
        put("name", item.name)
        put("data_endpoint", item.dataEndpoint)
        put("execute_triggers", item.executeTriggers)
        put("interruption_triggers", item.interruptionTriggers)
        put("created_at", item.createdAt)
        put("updated_at", item.updatedAt)
        put("timeout_millis", item.timeoutMillis)
        put("retry_count", item.retryCount)
        put("jobs", item.jobs)
        // schedule_type holds the whole Schedule as JSON text, not just its type name.
        put("schedule_type", scheduleToJson(item.scheduleType).toString())
        put("last_start_time", item.lastStartTime)
        put("last_end_time", item.lastEndTime)
        put("next_run_time", item.nextRunTime)
        put("runtime_millis", item.runtimeMillis)
        put("priority", item.priority)
        put("state", item.state)
        put("is_periodic", item.isPeriodic)
        put("is_retry", item.isRetry)
        put("is_exclusive", item.isExclusive)
        put("is_rescheduled", item.isRescheduled)
        put("is_interrupted", item.isInterrupted)
        put("is_marked", item.isMarked)
        put("reschedule_on_fail_from_this_task_onwards", item.rescheduleOnFailFromThisTaskOnwards)
        put("is_deleted", item.isDeleted)
    }

    /**
     * These key names must match the ones in scheduleFromJson. A key renamed on one side only
     * falls back to its default on read. The type is stored by its enum name.
     */
    private fun scheduleToJson(schedule: Schedule) = JSONObject()
        .put("initial_delay", schedule.initialDelay)
        .put("repeat_period", schedule.repeatPeriod)
        .put("repeat_count", schedule.repeatCount)
        .put("current_execution_count", schedule.currentExecutionCount)
        .put("last_successful_execution_time", schedule.lastSuccessfulExecutionTime)
        .put("schedule_execution_time", schedule.scheduleExecutionTime)
        .put("start_time_sync", schedule.startTimeSync)
        .put("type", schedule.type.name)
        .put("backoff_policy", schedule.backoffPolicy)
        .put("linear_delay", schedule.linearDelay)
        .put("exponential_delay", schedule.exponentialDelay)
        .put("deadline", schedule.deadline)
        .put("wifi_required", schedule.isWifiRequired)
        .put("requires_consent", schedule.requiresConsent)
        .put("privacy_sensitive", schedule.isPrivacySensitive)

    // Missing keys fall back to the defaults of Schedule.DEFAULT.
    private fun scheduleFromJson(json: JSONObject) = Schedule.DEFAULT.let {
        // Example: JSON holding only repeat_count 3 gives Schedule.DEFAULT with repeatCount 3. A
        // present key whose value cannot be coerced also takes the default. ScheduleType.valueOf
        // throws on a stored name that is no longer an enum constant.
        Schedule(
            initialDelay = json.optLong("initial_delay", it.initialDelay),
            repeatPeriod = json.optLong("repeat_period", it.repeatPeriod),
            repeatCount = json.optInt("repeat_count", it.repeatCount),
            currentExecutionCount = json.optInt("current_execution_count", it.currentExecutionCount),
            lastSuccessfulExecutionTime = json.optLong("last_successful_execution_time", it.lastSuccessfulExecutionTime),
            scheduleExecutionTime = json.optLong("schedule_execution_time", it.scheduleExecutionTime),
            startTimeSync = json.optLong("start_time_sync", it.startTimeSync),
            type = ScheduleType.valueOf(json.optString("type", it.type.name)),
            backoffPolicy = json.optInt("backoff_policy", it.backoffPolicy),
            linearDelay = json.optLong("linear_delay", it.linearDelay),
            exponentialDelay = json.optLong("exponential_delay", it.exponentialDelay),
            deadline = json.optLong("deadline", it.deadline),
            isWifiRequired = json.optBoolean("wifi_required", it.isWifiRequired),
            requiresConsent = json.optBoolean("requires_consent", it.requiresConsent),
            isPrivacySensitive = json.optBoolean("privacy_sensitive", it.isPrivacySensitive)
        )
    }
}

/**
 * It shares the running table's layout, so the same RecordInput can be written to either table
 * unchanged.
 */
object ScheduledTasksTable : TaskTable("scheduled_tasks")

/**
 * This is a separate table from the scheduled one, so both can hold a row under the same id at
 * once.
 */
object CurrentlyRunningTasksTable : TaskTable("currently_running_tasks")
