package app.net.probe

import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runs the listener for each event type after a delay; a repeat of the same event
 * before that cancels the pending run and starts the wait again.
 */
class NetworkEventStabiliser(private val delayMillis: Long, val executor: ThreadPoolExecutor) {
    var listener: NetworkEventListener? = null
    var cellularListener: NetworkEventListener? = null
    var wifiListener: NetworkEventListener? = null

    private var networkStateFuture: Future<*>? = null
    private var cellularFuture: Future<*>? = null
    private var wifiFuture: Future<*>? = null

    @Synchronized
    fun onEvent(event: NetworkEventType) {
        when (event) {
            NetworkEventType.NETWORK_STATE_UPDATED -> {
                networkStateFuture = scheduleEvent(event, networkStateFuture)
            }
            NetworkEventType.CELLULAR_CONNECTED_STATE_UPDATED -> {
                cellularFuture = scheduleEvent(event, cellularFuture)
            }
            NetworkEventType.WIFI_CONNECTED_STATE_UPDATED -> {
                wifiFuture = scheduleEvent(event, wifiFuture)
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
        var future: Future<*>? = null
        return executor.submit {
            // The delay blocks a pool thread, so each event type with a pending run occupies one
            // executor thread.
            Thread.sleep(delayMillis)
            // Listeners are read after the delay, so one assigned after the event still fires.
            when (event) {
                NetworkEventType.NETWORK_STATE_UPDATED -> listener?.onNetworkEvent()
                NetworkEventType.CELLULAR_CONNECTED_STATE_UPDATED -> cellularListener?.onNetworkEvent()
                NetworkEventType.WIFI_CONNECTED_STATE_UPDATED -> wifiListener?.onNetworkEvent()
            }
            // A run cancelled during its sleep never reaches this point; a newer run's future,
            // scheduled while this one ran its listener, is kept so the next event can cancel it.
            synchronized(this) {
                when (event) {
                    NetworkEventType.NETWORK_STATE_UPDATED -> if (networkStateFuture === future) networkStateFuture = null
                    NetworkEventType.CELLULAR_CONNECTED_STATE_UPDATED -> if (cellularFuture === future) cellularFuture = null
                    NetworkEventType.WIFI_CONNECTED_STATE_UPDATED -> if (wifiFuture === future) wifiFuture = null
                }
            }
        }.also { future = it }
    }
}
