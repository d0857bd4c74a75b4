/*
 * Gives a host app static entry points to query and start the SDK. Each method first attaches the
 * application to ApplicationFlags, so any of them can be the first call made. initialise acts only
 * when processChecker reports that this app is the one allowed to host the SDK. In the app's main
 * process it starts the service with INITIALISE_SDK and the secret, then registers lifecycle
 * observers. In the ":raltatia_sdk" process it runs the startup work once, on the flags executor.
 */
package app.secrets

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.ApplicationFlags
import app.core.StartupRunnable
import app.scheduling.BackgroundObserver
import app.scheduling.ExecutionType
import app.scheduling.ForegroundObserver
import app.scheduling.ServiceStarter
import app.sdk.util.SdkUtils

object SdkInitHelper {
    @JvmStatic
    fun isSdkProcess(context: Context): Boolean {
        ApplicationFlags.get().attach(context.applicationContext as Application)
        val processChecker = ApplicationFlags.get().processChecker()

        val currentProcessName = processChecker.getCurrentProcessName()
        val packageName = processChecker.getPackageName()
        // For package a.b this matches only a process named a.b:raltatia_sdk. A null process name
        // never matches, so the result is then false.
        return currentProcessName == packageName + ":raltatia_sdk"
    }

    @JvmStatic
    fun getSdkId(context: Context): String {
        ApplicationFlags.get().attach(context.applicationContext as Application)
        return ApplicationFlags.get().idProvider().getOrCreateDeviceId()
    }

    @JvmStatic
    fun isSdkEnabled(context: Context): Boolean {
        ApplicationFlags.get().attach(context.applicationContext as Application)
        return ApplicationFlags.get().configRepository().isSdkEnabled()
    }

    @JvmStatic
    fun isCollecting(context: Context): Boolean {
        ApplicationFlags.get().attach(context.applicationContext as Application)
        return ApplicationFlags.get().privacy().isGdprConsentGiven
    }

    @JvmStatic
    fun initialise(context: Context, apiConfigSecret: String) {
        ApplicationFlags.get().attach(context.applicationContext as Application)

        // When another installed app has priority, isSdkPresent is false and initialise does
        // nothing in any process.
        val isSdkPresent = ApplicationFlags.get().processChecker().isSdkPresent()
        if (isSdkPresent) {
            val processChecker = ApplicationFlags.get().processChecker()
            val processName = processChecker.getCurrentProcessName()
            val packageName = processChecker.getPackageName()
            // The comparison is exact equality, because a secondary process name carries a ":"
            // suffix after the package name.
            val isMainProc = processName == packageName
            if (isMainProc) {
                ApplicationFlags.get().bundleFactory()
                val bundle = Bundle()
                SdkUtils.putEnumExtra(bundle, "EXECUTION_TYPE", ExecutionType.INITIALISE_SDK)
                // The secret travels to the service inside the bundle, under the API_KEY key.
                bundle.putString("API_KEY", apiConfigSecret)
                ServiceStarter.INSTANCE.start(context, bundle)

                val lifecycleListener = ApplicationFlags.get().lifecycleListener()
                try {
                    val processLifecycleOwner = ProcessLifecycleOwner.get()
                    ApplicationFlags.get().mainThreadExecutor()
                        .execute(BackgroundObserver(processLifecycleOwner, lifecycleListener))
                    // Both observers get the same owner and listener. Unlike stopMonitoring, this
                    // path also adds a ForegroundObserver.
                    ApplicationFlags.get().mainThreadExecutor()
                        .execute(ForegroundObserver(processLifecycleOwner, lifecycleListener))
                } catch (e: Error) {
                    e.localizedMessage
                }
            } else if (isSdkProcess(context)) {
                // The check and the set both happen while holding the lock on the shared
                // AtomicBoolean, so concurrent initialise calls in the SDK process queue only one
                // startup.
                synchronized(SdkController.initialised) {
                    if (!SdkController.initialised.get()) {
                        SdkController.initialised.set(true)
                        val flags = ApplicationFlags.get()
                        synchronized(flags) {
                            flags.executor().execute(
                                StartupRunnable(flags, apiConfigSecret) {
                                    ApplicationFlags.get().dataInitialiser().start()
                                    isSdkEnabled(context)
                                    SdkController.startTasks(context)
                                    ApplicationFlags.get().telemetry().flush()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
