package app.net.probe

import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runs the listener for each event type after a delay; a repeat of the same event
 * before that cancels the pending run and starts the wait again.
 */
internal class NetworkEventStabiliser(private val delayMillis: Long, val executor: ThreadPoolExecutor) {
    var startTask: NetworkEventListener? = null
    var pingTask: NetworkEventListener? = null
    var finishTask: NetworkEventListener? = null

    private var startFuture: Future<*>? = null
    private var pingFuture: Future<*>? = null
    private var finishFuture: Future<*>? = null

    fun onEvent(event: NetworkEventType) {
        when (event) {
            NetworkEventType.START -> {
                startFuture = scheduleEvent(event, startFuture)
            }
            NetworkEventType.PING -> {
                pingFuture = scheduleEvent(event, pingFuture)
            }
            NetworkEventType.FINISH -> {
                finishFuture = scheduleEvent(event, finishFuture)
            }
        }
    }

    /**
     * Cancelling with interrupt ends a pending run during its sleep, so only the last event of a
     * burst reaches the listener.
     */
    private fun scheduleEvent(event: NetworkEventType, existingFuture: Future<*>?): Future<*> {
        if (existingFuture != null) {
            existingFuture.cancel(true)
        }
        return executor.submit {
            // The delay blocks a pool thread, so each event type with a pending run occupies one
            // executor thread.
            Thread.sleep(delayMillis)
            // Listeners are read after the delay, so one assigned after the event still fires.
            when (event) {
                NetworkEventType.START -> startTask?.onTrigger()
                NetworkEventType.PING -> pingTask?.onTrigger()
                NetworkEventType.FINISH -> finishTask?.onTrigger()
            }
            // A run cancelled during its sleep never reaches this point.
            when (event) {
                NetworkEventType.START -> startFuture = null
                NetworkEventType.PING -> pingFuture = null
                NetworkEventType.FINISH -> finishFuture = null
            }
        }
    }
}
