/*
 * Sets up the SDK once per process when run in the SDK's own process, then records the SDK version
 * and calls onComplete. Setup initialises the crash reporter with apiSecret and installs a default
 * uncaught-exception handler. It then stores the secrets, calls setUp(), reapplies the registered
 * triggers, starts the scheduler and reloads config. The started flag on component keeps setup
 * from repeating. The crash reporter, crash catcher and secrets come from ApplicationFlags rather
 * than from component.
 */
package app.core

import e.c.b.e.crash.CrashHandler
import e.c.b.e.crash.CrashReporterHolder
import app.secrets.SdkInitHelper
import app.secrets.SecretsInitialiser
import e.c.b.e.trigger.Trigger

/**
 * Runs one-time SDK setup. storeSdkVersion() and onComplete run on every call, whether or not
 * setup ran.
 */
class StartupRunnable(val component: ServiceLocator, val apiSecret: String, val onComplete: () -> Unit) : Runnable {
    override fun run() {
        val isSdk = SdkInitHelper.isSdkProcess(component.applicationContext())

        with(this.component) {
            startupTracker().track()
            // Outside the SDK process, only the startup tracker, storeSdkVersion and onComplete
            // run.
            if (isSdk && !started.get()) {
                started.set(true)
                ApplicationFlags.crashReporter().initialise(apiSecret)

                val locator: ServiceLocator = ApplicationFlags
                if (locator.crashCatcher == null) {
                    locator.crashCatcher = CrashReporterHolder(locator.crashReporter())
                }
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler(locator.crashCatcher!!))

                // A secret that cannot be read leaves the SDK without secrets; it is reported, not thrown.
                val secrets = runCatching { ApplicationFlags.secretsInitialiser().initialiseSecrets(apiSecret) }
                    .getOrElse {
                        ApplicationFlags.crashReporter().report("Secrets: unreadable API secret", it)
                        SecretsInitialiser.InitialisedSecretsResult(null, null)
                    }
                ApplicationFlags.secretsStore().storeTestSecrets(secrets)

                setUp()

                component.triggerRegistry().run {
                    // The current triggers are copied into a new list while state() is locked, so
                    // update receives a snapshot rather than the live collection.
                    synchronized(state()) {
                        val listOfTriggers = mutableListOf<Trigger>().apply {
                            addAll(state().all())
                        }
                        update(
                            triggers = listOfTriggers,
                            forceOnly = false
                        )
                    }
                }
                scheduler().start()
                configRepository().reloadConfig()
            }
            configRepository().storeSdkVersion()
            onComplete()
        }
    }
}
