/*
 * Converts a pipeline task to and from an Android Bundle. map reads the id, task name and
 * schedule, and convertBack writes them under matching keys. A bundle without the initial-delay
 * key yields Schedule.DEFAULT. Because convertBack always writes that key, a round trip always
 * carries an explicit schedule.
 */
package app.mapping

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import app.pipeline.PipelineTask
import app.result.json.EntityMapper
import app.schedule.Schedule

/**
 * TargetApi only tells lint that this class targets Lollipop; it adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopBundleTaskConverter : EntityMapper<Bundle, PipelineTask> {

    override fun map(input: Bundle): PipelineTask {
        val taskId = input.getLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID")
        val taskName = input.getString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK").orEmpty()
        // Only the initial-delay key is tested, and any other absent schedule key reads as 0. For
        // example, a bundle holding just an initial delay of 500 gives a schedule with delay 500
        // and every other field 0.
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
        bundle.putLong(
            "key_initial_delay",
            taskSchedule.initialDelay
        )
        bundle.putLong(
            "key_repeat_period",
            taskSchedule.repeatPeriod
        )
        bundle.putLong(
            "key_last_successful_execution_time",
            taskSchedule.lastSuccessfulExecutionTime
        )
        bundle.putInt(
            "key_repeat_count",
            taskSchedule.repeatCount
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
