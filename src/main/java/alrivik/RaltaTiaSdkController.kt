/*
 * Drives a data-collection SDK on two separate levels. initialize and stop flip the SDK-enabled
 * flag in the locator's config repository, then start a service with a bundle whose EXECUTION_TYPE
 * says what to do. enable and disable instead change collection consent through the locator's
 * privacy store and ServiceStarter.setCollectionEnabled. Every path attaches the locator to the
 * application context before using it, and setEnabled maps only to the consent level.
 */
package alrivik

import android.app.Application
import android.content.Context
import android.os.Bundle
import app.core.ApplicationFlags
import app.secrets.SdkInitHelper
import app.secrets.SdkController as ServiceController
import app.scheduling.ServiceStarter
import app.scheduling.ExecutionType
import app.sdk.util.SdkUtils

class RaltaTiaSdkController(val context: Context) : SdkController {

    override fun stop() {
        // The `as` cast throws ClassCastException if the application context is not an
        // Application.
        val applicationContext = context.applicationContext as Application
        // Acts only while isSdkEnabled reports true.
        if (SdkInitHelper.isSdkEnabled(applicationContext)) {
            // The locator must be attached before configRepository is read.
            ApplicationFlags.locator.attach(applicationContext)
            ApplicationFlags.locator.configRepository().setSdkEnabled(false)

            // The flag is saved before this check, so when executionManager is null the
            // NullPointerException is thrown after the SDK has already been marked disabled.
            if (ApplicationFlags.locator.executionManager() != null) {
                val bundle = Bundle()
                SdkUtils.putEnumExtra(bundle, "EXECUTION_TYPE", ExecutionType.DISABLE_SDK)
                ServiceStarter.INSTANCE.start(context, bundle)
            } else {
                throw NullPointerException()
            }
        }
    }

    /**
     * Passes the same fixed string on every call, before the enabled check below runs.
     */
    override fun initialize() {
        SdkInitHelper.initialise(context, "5NowYY08qnQl+NOuQtWCEENRp+r34QjEk/rZQd4GSJe6Ocuu3oBmTKtcS9L4hw3ZjqnQBgBYVIQZlKp6Fn4Q0hW9iqdlWlNLVd+dhcsoKMjXwcQ5YfJfJqenuu7U7BJ8lnPCs0BvCWW6YzD6iyvuPVOA04iKJfEpG6/oDJX9/aPrJCkdWWTluUaI81oBeajcaJjMCF39qDFhOzN6izbKjK2BbLia6KhJC3QS42DlBwEYCgGuekjA2WS9SK/r3WBdfTm0k/EjSsaScLOn8cs0P2LxPFlZx8qM7kSasppc+zffSnQ006byaaAuYNXanFh5sgjyNrVpNM2zKkpWYo9+3AZAKciGdf41k0RCVv6qb+23ilA1K6pYnKfnbERXM87EuO+hrQSkpC3Idh5d0uFmjpavo7oKeA7Ag5SJHTg/+aDvUwuPyEunhu7kU4cROeo8mG93/7bgqtQCBOASLF9ba7EAVVyiBhuutgRH6r4xzExcNQIjSTqYUbWd4pBVTYIRUR3b8UPemT+Ddm4UZR+lBEe96srAIWT2uRbiYmA+vfrKJGOE+/zGkSru5XhngkcsGh1j1FtbI9DAQyCjGhNER9Cu3SNuQw/Ci+1xJbP4TMhFYzLsENP7yDfvHPkv6WdhE6x5aPe6a6/BDT7duYsNKw==")

        // Turns the SDK on if it is not enabled yet.
        val applicationContext = context.applicationContext as Application
        if (!SdkInitHelper.isSdkEnabled(applicationContext)) {
            ApplicationFlags.locator.attach(applicationContext)
            ApplicationFlags.locator.configRepository().setSdkEnabled(true)

            // Same pattern as stop, but with true and ENABLE_SDK, and here too the flag is saved
            // before the null check.
            if (ApplicationFlags.locator.executionManager() != null) {
                val bundle = Bundle()
                SdkUtils.putEnumExtra(bundle, "EXECUTION_TYPE", ExecutionType.ENABLE_SDK)
                ServiceStarter.INSTANCE.start(context, bundle)
            } else {
                throw NullPointerException()
            }
        }
    }

    /**
     * Changes only collection consent and leaves the SDK-enabled flag set by initialize and stop
     * untouched.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            enable()
        } else {
            disable()
        }
    }

    override fun getClientId(): String {
        return SdkInitHelper.getSdkId(context)
    }

    override fun disable() {
        val applicationContext = context.applicationContext as Application
        ApplicationFlags.locator.attach(applicationContext)

        // Only while collecting: withdraws GDPR consent, turns collection off, then stops
        // monitoring.
        if (SdkInitHelper.isCollecting(context)) {
            ApplicationFlags.locator.privacy().markGdprConsentGiven(false)
            ServiceStarter.INSTANCE.setCollectionEnabled(context, false)
            ServiceController.stopMonitoring(context)
        }
    }

    /**
     * Reports the flag set by initialize and stop, not the collection state changed by enable and
     * disable.
     */
    override fun isEnabled(): Boolean {
        return SdkInitHelper.isSdkEnabled(context)
    }

    override fun enable() {
        val applicationContext = context.applicationContext as Application
        ApplicationFlags.locator.attach(applicationContext)

        ServiceController.isEnabled()

        // Only when not yet collecting, so a second call changes nothing.
        if (!SdkInitHelper.isCollecting(context)) {
            ApplicationFlags.locator.privacy().markGdprConsentGiven(true)
            ServiceStarter.INSTANCE.setCollectionEnabled(context, true)

            // Consent and collection are switched on either way, but tasks start here only when
            // ServiceController is both initialised and enabled.
            if (ServiceController.initialised.get() && ServiceController.isEnabled()) {
                ServiceController.startTasks(context)
            }
        }
    }

    override fun isSdkProcess(processName: String): Boolean {
        // Suffix match on the process name, e.g. "app:raltatia_sdk" is true.
        return processName.endsWith(":raltatia_sdk")
    }
}
