package com.raltatia.sdk.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.mapping.LollipopBundleTaskConverter
import app.scheduling.CommandBundleFactory
import app.scheduling.ServiceStarter

/**
 * Receives a task's alarm, set by AlarmTaskScheduler, and asks the SDK service to run the stored
 * task of that name (a SCHEDULE_TASK command). An alarm without the task's data is ignored.
 */
class AlarmPipelineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without the pipeline extra there is no task to run, so the alarm is dropped here.
        val data = intent.getBundleExtra("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_DATA") ?: return
        val pipelineTask = LollipopBundleTaskConverter().map(data)
        // Only the task's id and task from the bundle go into the command; nothing runs in this
        // receiver.
        ServiceStarter.INSTANCE.start(
            context, CommandBundleFactory().createScheduleTaskBundle(pipelineTask.id, pipelineTask.task)
        )
    }
}
