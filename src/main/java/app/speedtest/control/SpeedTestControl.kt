package app.speedtest.control

import android.content.Context
import app.speedtest.control.result.ResultDetails
import speedtest.task.TaskState

/**
 * Runs speed tests for the screen and reports their progress to one listener.
 */
interface SpeedTestControl {

    /**
     * Hears a running test: each new state with the result so far, and a refresh whenever the
     * runner's own state changed (bound, unbound, a test ended without completing).
     */
    interface ServiceStateListener {
        fun refresh()
        fun onNewValue(status: TaskState, result: ResultDetails)
    }

    /**
     * Null is accepted, for when no screen is listening.
     */
    fun setListener(listener: ServiceStateListener?)

    fun bindService(context: Context)

    fun unbindService(context: Context)

    /**
     * Starts a test; false when none could be started.
     */
    fun start(): Boolean
}
