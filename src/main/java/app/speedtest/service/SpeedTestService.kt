package app.speedtest.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import app.speedtest.control.result.ResultDetails
import speedtest.task.TaskState

/**
 * Client side of the speed test service: binds it, registers for its reports and hands them to
 * the callback.
 */
class SpeedTestService : ServiceConnection {

    /**
     * Told of the service's reports; null drops them.
     */
    interface ServiceCallback {
        /**
         * STATE_CONNECTED or STATE_DISCONNECTED, or a state the service reports.
         */
        fun notifyStateChanged(state: Int)

        fun onNewValue(status: TaskState, result: ResultDetails)
    }

    /**
     * Set by the screen and read on the binder thread that delivers the reports.
     */
    @Volatile
    var callback: ServiceCallback? = null
    /**
     * The result of bindService. It is false when the service could not be bound.
     */
    var bound: Boolean = false
    var remoteService: ISpeedTestService? = null

    /**
     * Test mode passed with each start; MODE_MANUAL for a test the user started.
     */
    var mode: Int = MODE_MANUAL

    private val reports = object : ISpeedTestCallback.Stub() {
        override fun onNewValue(state: TaskState?, result: ResultDetails?) {
            // A report missing its state or its result is dropped.
            if (state != null && result != null) {
                callback?.onNewValue(state, result)
            }
        }

        override fun notifyStateChanged(state: Int) {
            callback?.notifyStateChanged(state)
        }
    }

    fun bind(context: Context) {
        bound = context.bindService(Intent(context, SpeedTestRemoteService::class.java), this,
            Context.BIND_AUTO_CREATE)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A null binder gives null here, so nothing is registered and no STATE_CONNECTED is sent.
        val remote = ISpeedTestService.Stub.asInterface(service) ?: return
        remoteService = remote
        try {
            remote.registerCallback(reports)
        } catch (e: RemoteException) {
            // The callback still hears STATE_CONNECTED, but it will get no reports.
            Log.w(TAG, "could not register for reports", e)
        }
        callback?.notifyStateChanged(STATE_CONNECTED)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        remoteService = null
        callback?.notifyStateChanged(STATE_DISCONNECTED)
    }

    companion object {
        private const val TAG = "SpeedTestService"
        const val MODE_MANUAL = 0
        const val MODE_AUTO = 1
        /**
         * The service also sends ints in this same space, such as STATE_FAILED when it has no
         * endpoints.
         */
        const val STATE_DISCONNECTED = 0
        const val STATE_CONNECTED = 1
        const val STATE_FAILED = 2
    }
}
