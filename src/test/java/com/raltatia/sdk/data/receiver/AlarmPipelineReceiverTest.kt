/*
 * Schedules a task's alarm through AlarmTaskScheduler and fires the PendingIntent that Robolectric
 * recorded for it. It then checks the service start this causes: a TaskSdkService intent carrying
 * the SCHEDULE_TASK type, the task's id and its name.
 */
package com.raltatia.sdk.data.receiver

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import app.core.DeviceSdk
import app.mapping.LollipopBundleTaskConverter
import app.scheduling.AlarmTaskScheduler
import app.scheduling.CommandBundleFactory
import app.task.scheduler.TestTasks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmPipelineReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTasksAlarmAsksTheSdkServiceToRunTheTask() {
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val task = TestTasks.task("speed")
        // Earlier starts are cleared so that nextStartedService returns the start caused by this
        // alarm.
        shadowOf(app).clearStartedServices()
        AlarmTaskScheduler(app, DeviceSdk(), alarmManager, LollipopBundleTaskConverter(), CommandBundleFactory())
            .scheduleTask(task, false)

        shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!.send()
        // Sending the PendingIntent only queues the broadcast; idling the main looper lets the
        // receiver run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val command = shadowOf(app).nextStartedService
        assertEquals("com.raltatia.sdk.data.task.TaskSdkService", command.component!!.className)
        assertEquals("SCHEDULE_TASK", command.getStringExtra("EXECUTION_TYPE"))
        // The default of 0 means a missing extra fails this assertion unless the task's id is
        // itself 0.
        assertEquals(task.id, command.getLongExtra("SCHEDULE_TASK_ID", 0L))
        assertEquals("speed", command.getStringExtra("SCHEDULE_TASK_TYPE"))
    }
}
