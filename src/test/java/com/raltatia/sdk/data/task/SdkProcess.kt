package com.raltatia.sdk.data.task

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Process
import app.core.ApplicationFlags
import app.secrets.SdkController
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Makes this process the SDK process, the one TaskSdkService runs in, with nothing started yet:
 * what the app's start or an earlier SDK process kept in memory is dropped (the database stays),
 * and so are the services started so far.
 */
fun takeSdkProcess(app: Application) {
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); processName = app.packageName + ":raltatia_sdk" }
    ))
    SdkController.initialised.set(false)
    ApplicationFlags.attach(Application())
    ApplicationFlags.attach(app)
    shadowOf(app).clearStartedServices()
}

/**
 * Starts the service with the bundle, as the framework does, and waits until the SDK's executor has
 * run everything it was given.
 */
fun send(app: Application, bundle: Bundle) {
    Robolectric.buildService(TaskSdkService::class.java, TaskSdkService.createIntent(app, bundle)).create().startCommand(0, 1)
    val executor = ApplicationFlags.executor() as ThreadPoolExecutor
    val deadline = System.currentTimeMillis() + 10_000
    while (executor.completedTaskCount < executor.taskCount && System.currentTimeMillis() < deadline) Thread.sleep(10)
}
