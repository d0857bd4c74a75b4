/*
 * Builds the Bundle for a SCHEDULE_TASK command, under the same keys that
 * CommandHandler.dispatchCommand reads back into a ScheduleTaskCommand.
 */
package app.scheduling

import android.os.Bundle
import app.sdk.util.putEnumExtra

class CommandBundleFactory {

    fun createScheduleTaskBundle(
        taskId: Long,
        taskType: String,
        jobName: String = "",
        useCustomTaskNamePrefix: Boolean = false
    ): Bundle {
        return Bundle().apply {
            putEnumExtra("EXECUTION_TYPE", ExecutionType.SCHEDULE_TASK)
            putLong("SCHEDULE_TASK_ID", taskId)
            putString("SCHEDULE_TASK_TYPE", taskType)
            // The defaults store an empty job name and a false prefix flag, the same values
            // dispatchCommand falls back to when a key is missing.
            putString("SCHEDULE_JOB_NAME", jobName)
            putBoolean("SCHEDULE_USE_TASK_PREFIX", useCustomTaskNamePrefix)
        }
    }
}
