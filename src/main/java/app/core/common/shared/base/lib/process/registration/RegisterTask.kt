package app.core.common.shared.base.lib.process.registration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * Registers a receiver with the application context when run.
 */
class RegisterTask(
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val filter: IntentFilter
) : Runnable {
    override fun run() {
        // Registering on the application context ties the receiver to the process, not to the
        // component that built this task.
        context.applicationContext.registerReceiver(receiver, filter)
    }
}
