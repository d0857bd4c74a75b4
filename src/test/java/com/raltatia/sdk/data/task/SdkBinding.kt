package com.raltatia.sdk.data.task

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import e.c.b.g.binder.BinderType
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of binding TaskSdkService: creates the service, as Android would in the SDK's
 * process, and hands a client binding it for [binderType] the binder that it serves for that intent.
 */
fun serveTaskSdkService(app: Application, binderType: BinderType = BinderType.JOB_RESULT) {
    // The action is the binder type's name; bindService is served only for an intent that matches
    // this one.
    val intent = Intent(app, TaskSdkService::class.java).setAction(binderType.name)
    val service = Robolectric.buildService(TaskSdkService::class.java, intent).create().get()
    // The binder is taken from onBind with this same intent, as Android would pass it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, TaskSdkService::class.java), service.onBind(intent))
}
