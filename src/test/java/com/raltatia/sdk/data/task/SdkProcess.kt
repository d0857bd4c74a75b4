package com.raltatia.sdk.data.task

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Process
import app.core.ApplicationFlags
import app.secrets.SdkController
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Makes this process the SDK process, the one TaskSdkService runs in, with nothing started yet:
 * what the app's start or an earlier SDK process kept in memory is dropped (the database stays),
 * the parts JobFactory keeps in the locator's _ fields included, and so are the services started
 * so far.
 */
fun takeSdkProcess(app: Application) {
    // The only running process has this pid and the SDK process's name (package plus
    // ":raltatia_sdk"), so process-name checks see the SDK process.
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); processName = app.packageName + ":raltatia_sdk" }
    ))
    // Cleared so the next INITIALISE_SDK starts the SDK again instead of finding it started.
    SdkController.initialised.set(false)
    // A throwaway Application is attached first, so the second attach builds its parts anew for
    // app.
    ApplicationFlags.attach(Application())
    ApplicationFlags.attach(app)
    shadowOf(app).clearStartedServices()
}

/** Starts the service with the bundle, as the framework does, and waits for the SDK's executor. */
fun send(app: Application, bundle: Bundle) {
    // startCommand(0, 1): no flags and start id 1, as for a first plain start.
    Robolectric.buildService(TaskSdkService::class.java, TaskSdkService.createIntent(app, bundle)).create().startCommand(0, 1)
    awaitSdkExecutor()
}

/**
 * Waits until the SDK's executor has run everything it was given: its idle threads end at once, so
 * it has none left only then.
 */
fun awaitSdkExecutor() {
    val executor = ApplicationFlags.executor() as ThreadPoolExecutor
    // A 1 ns keep-alive ends idle threads at once, so poolSize falls to 0 only when no work is
    // left.
    executor.setKeepAliveTime(1, TimeUnit.NANOSECONDS)
    // Stops waiting after a minute instead of hanging; the asserts then show what did not finish.
    val deadline = System.currentTimeMillis() + 60_000
    while (executor.poolSize > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
}

/** A command for the service: the execution type and the extras that [extras] puts. */
fun command(type: String, extras: Bundle.() -> Unit = {}) = Bundle().apply { putString("EXECUTION_TYPE", type); extras() }

/**
 * The stored task's alarm fires a repeat period on, when the task is due (its times are moved back
 * by that period): the service is asked to run the task.
 */
fun fire(app: Application, task: String) {
    ApplicationFlags.taskRepository().run {
        val stored = getTaskByName(task)!!
        // Both times move back one period, so the task is due now. For example, with a 900000 ms
        // period, execution time T becomes T - 900000.
        updateTask(stored.copy(schedule = stored.schedule.run {
            copy(scheduleExecutionTime = scheduleExecutionTime - repeatPeriod, startTimeSync = startTimeSync - repeatPeriod)
        }))
    }
    send(app, command("SCHEDULE_TASK") { putString("SCHEDULE_TASK_TYPE", task) })
}
