/*
 * Sets, replaces and cancels AlarmManager alarms for scheduled tasks. Each alarm carries a
 * PendingIntent built by createPendingIntent. From Lollipop it is a broadcast to this app carrying
 * the task converted to a Bundle; before Lollipop it is a service call asking to reschedule tasks.
 * The request code comes from the task id, so rebuilding the PendingIntent for the same task
 * matches the one set earlier, which is how removal and cancelling find the alarm.
 */
package app.scheduling

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.core.DeviceSdk
import app.pipeline.PipelineTask
import app.result.json.EntityMapper
import app.sdk.util.putEnumExtra
import app.task.scheduler.Task
import com.raltatia.sdk.data.task.TaskSdkService

class AlarmTaskScheduler constructor(
    private val context: Context,
    private val deviceSdk: DeviceSdk,
    private val alarmManager: AlarmManager,
    private val alarmManagerJobDataMapper: EntityMapper<Bundle, PipelineTask>,
    private val commandBundleCreator: CommandBundleFactory
) : TaskAlarmScheduler {

    /**
     * Lint cannot see the runtime sdkVersion check that guards setExact and
     * canScheduleExactAlarms, so the NewApi warning is suppressed.
     */
    @SuppressLint("NewApi")
    override fun scheduleTask(task: Task, allowHighAccuracyLocation: Boolean) {
        val pendingIntent = createPendingIntent(task)
        // Read as wall-clock epoch milliseconds, because both calls below use RTC, which does not
        // wake a sleeping device.
        val triggerTime = task.schedule.scheduleExecutionTime

        task.validate()

        // Example: API 18, or API 33 without the exact-alarm permission, falls to set(); API 26,
        // or API 33 with the permission, uses setExact().
        if (deviceSdk.sdkVersion >= Build.VERSION_CODES.KITKAT && (deviceSdk.sdkVersion < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
            // From API 19 set() may be delivered late; setExact() keeps the trigger time
            // From API 31 exact alarms need the user's leave; without it set() is used
            alarmManager.setExact(AlarmManager.RTC, triggerTime, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent)
        }
    }

    override fun removeTask(task: Task) {
        task.validate()
        // FLAG_CANCEL_CURRENT drops any live PendingIntent for this task and makes a new matching
        // one; cancelling it and then the alarm clears both.
        val pendingIntent = createPendingIntent(task, true)
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Cancels the alarm set for the task.
     */
    override fun cancelTask(task: Task) {
        task.validate()
        val pendingIntent = createPendingIntent(task, true)
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
    }

    fun createPendingIntent(
        task: Task,
        cancelCurrent: Boolean = false
    ): PendingIntent {
        val pipelineTask = PipelineTask(task)
        // UPDATE_CURRENT keeps an existing PendingIntent but replaces its extras, so rescheduling
        // a task refreshes its data, and setting an alarm with it replaces the earlier alarm.
        val flags = if (cancelCurrent) {
            PendingIntent.FLAG_CANCEL_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return if (deviceSdk.isAtLeastLollipop) {
            // broadcast the pipeline data to the alarm receiver
            val alarmIntent = Intent("com.raltatia.sdk.data.receiver.ALARM_PIPELINE")
            // Restricts the broadcast to receivers in this app's package.
            alarmIntent.setPackage(context.packageName)
            alarmIntent.putExtra(
                "com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_DATA",
                alarmManagerJobDataMapper.convertBack(pipelineTask)
            )
            // FLAG_IMMUTABLE is added to either flag so holders of the PendingIntent cannot change
            // its Intent; Android 12 and later require a mutability flag.
            PendingIntent.getBroadcast(
                context, pipelineTask.id.hashCode(), alarmIntent,
                flags or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            // otherwise ask the service to reschedule the tasks
            val data = Bundle().apply {
                // In CommandHandler.dispatchCommand, RESCHEDULE_TASKS runs a StartSdkCommand.
                putEnumExtra("EXECUTION_TYPE", ExecutionType.RESCHEDULE_TASKS)
            }
            val intent = TaskSdkService.createIntent(context, data)
            PendingIntent.getService(
                context, pipelineTask.id.hashCode(), intent,
                flags or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

}
