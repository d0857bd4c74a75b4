/*
 * Converts a pipeline task to and from an Android Bundle so it can travel as extras. map reads the
 * id, task name and six schedule values, and convertBack writes them under the same keys. Whether
 * the initial-delay key is present decides between rebuilding the schedule from the bundle and
 * using Schedule.DEFAULT.
 */
package app.mapping

import android.os.Bundle
import app.pipeline.PipelineTask
import app.result.json.EntityMapper
import app.schedule.Schedule

class BundleTaskConverter : EntityMapper<Bundle, PipelineTask> {

    override fun map(input: Bundle): PipelineTask {
        // A missing id reads as 0, since Bundle.getLong defaults to 0. A missing task name becomes
        // an empty string through orEmpty.
        val taskId = input.getLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID")
        val taskName = input.getString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK").orEmpty()
        // Only the initial-delay key is tested. If it is present but, say, the repeat count is
        // absent, that field reads as 0 and does not take the default schedule's value.
        val schedule =
            if (input.containsKey("key_initial_delay")) {
                Schedule(
                    initialDelay = input.getLong("key_initial_delay"),
                    repeatPeriod = input.getLong("key_repeat_period"),
                    repeatCount = input.getInt("key_repeat_count"),
                    currentExecutionCount = input.getInt("key_current_execution_count"),
                    lastSuccessfulExecutionTime = input.getLong("key_last_successful_execution_time"),
                    scheduleExecutionTime = input.getLong("key_schedule_execution_time")
                )
            } else {
                Schedule.DEFAULT
            }
        return PipelineTask(taskId, taskName, schedule)
    }

    override fun convertBack(input: PipelineTask): Bundle {
        val bundle = Bundle()
        bundle.putLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID", input.id)
        bundle.putString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK", input.task)
        // Populate bundle with the schedule values.
        val taskSchedule = input.schedule
        // Every schedule key is always written, so map on a convertBack bundle always rebuilds
        // the schedule explicitly, even when it equals the default. Key names here must match
        // those read in map.
        bundle.putLong("key_initial_delay", taskSchedule.initialDelay)
        bundle.putLong("key_repeat_period", taskSchedule.repeatPeriod)
        bundle.putInt("key_repeat_count", taskSchedule.repeatCount)
        bundle.putLong(
            "key_last_successful_execution_time",
            taskSchedule.lastSuccessfulExecutionTime
        )
        bundle.putLong(
            "key_schedule_execution_time",
            taskSchedule.scheduleExecutionTime
        )
        bundle.putInt(
            "key_current_execution_count",
            taskSchedule.currentExecutionCount
        )
        return bundle
    }
}
