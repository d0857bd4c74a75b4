package app.scheduling

import android.content.Context
import android.os.Bundle
import com.raltatia.sdk.data.task.TaskSdkService

/**
 * Hands a command bundle to TaskSdkService, which runs in the SDK process.
 */
class ServiceStarter {

    fun start(context: Context, bundle: Bundle) {
        context.startService(TaskSdkService.createIntent(context, bundle))
    }

    /**
     * Whether the service runs in this process.
     */
    fun isRunning(): Boolean = TaskSdkService.isRunning

    companion object {
        @JvmField
        val INSTANCE = ServiceStarter()
    }
}
