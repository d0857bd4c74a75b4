/*
 * Process-wide singleton that starts or stops SDK work by sending the service a Bundle that
 * carries an EXECUTION_TYPE enum. startTasks sends only when GDPR consent is recorded.
 * stopMonitoring always sends STOP_MONITORING and then posts a BackgroundObserver to the main
 * thread. The initialised flag is shared with SdkInitHelper, which locks on it so that startup
 * runs once per process.
 */
package app.secrets

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.ApplicationFlags
import app.scheduling.BackgroundObserver
import app.scheduling.ExecutionType
import app.scheduling.ServiceStarter
import app.sdk.util.SdkUtils
import com.raltatia.sdk.data.task.TaskSdkService
import java.util.concurrent.atomic.AtomicBoolean

object SdkController {
    @JvmField
    val initialised = AtomicBoolean(false)

    fun isEnabled(): Boolean = ApplicationFlags.get().privacy().isGdprConsentGiven

    fun startTasks(context: Context) {
        if (isEnabled()) {
            ApplicationFlags.get().bundleFactory()
            val bundle = Bundle()
            SdkUtils.putEnumExtra(bundle, "EXECUTION_TYPE", ExecutionType.INITIALISE_TASKS)
            ServiceStarter.INSTANCE.start(context, bundle)
        }
    }

    fun stopMonitoring(context: Context) {
        // Stop the task
        if (ServiceStarter.INSTANCE.isRunning()) {
            ApplicationFlags.get().bundleFactory()
            val bundle = Bundle()
            SdkUtils.putEnumExtra(bundle, "EXECUTION_TYPE", ExecutionType.STOP_MONITORING)
            ServiceStarter.INSTANCE.start(context, bundle)
        } else {
            ApplicationFlags.get().bundleFactory()
            val bundle = Bundle()
            SdkUtils.putEnumExtra(bundle, "EXECUTION_TYPE", ExecutionType.STOP_MONITORING)
            context.startService(TaskSdkService.createIntent(context, bundle))
        }

        val lifecycleListener = ApplicationFlags.get().lifecycleListener()
        // Only Error subclasses are caught here, and their message is read and dropped. Exceptions
        // still propagate to the caller.
        try {
            val processLifecycleOwner = ProcessLifecycleOwner.get()
            ApplicationFlags.get().mainThreadExecutor()
                .execute(BackgroundObserver(processLifecycleOwner, lifecycleListener))
        } catch (e: Error) {
            e.localizedMessage
        }
    }
}
