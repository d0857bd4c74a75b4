package app.scheduling

import android.content.Context
import android.os.Bundle
import app.sdk.util.putEnumExtra
import com.raltatia.sdk.data.task.TaskSdkService

/**
 * Hands a command bundle to TaskSdkService, which runs in the SDK process.
 */
class ServiceStarter {

    fun start(context: Context, bundle: Bundle) {
        // On Android 8 and later, startService throws IllegalStateException while the app may not
        // start background services.
        context.startService(TaskSdkService.createIntent(context, bundle))
    }

    /**
     * Tells the service whether the user consents to data collection.
     */
    fun setCollectionEnabled(context: Context, enabled: Boolean) {
        start(context, Bundle().apply {
            putEnumExtra("EXECUTION_TYPE", ExecutionType.ENABLE_COLLECTION)
            putBoolean("CONSENT_GIVEN", enabled)
        })
    }

    /**
     * Whether the service runs in this process.
     */
    fun isRunning(): Boolean = TaskSdkService.isRunning

    companion object {
        /**
         * JvmField exposes INSTANCE to Java as a static field, not through a getter.
         */
        @JvmField
        val INSTANCE = ServiceStarter()
    }
}
