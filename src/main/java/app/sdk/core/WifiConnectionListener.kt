/*
 * Passes wifi state updates from the NetworkStateRepository into the NetworkEventStabiliser as
 * WIFI_CONNECTED_STATE_UPDATED events, and turns the stabiliser's onNetworkEvent callbacks into
 * trigger notifications through notifyTriggered. The stabiliser reaches this instance through its
 * wifiListener field, which is set at construction. Repository updates arrive only after
 * setListener has been given a non-null listener.
 */
package app.sdk.core

import app.measurement.model.ConnectionState
import app.net.probe.NetworkEventListener
import app.net.probe.NetworkEventStabiliser
import app.net.probe.NetworkEventType
import app.trigger.BaseObserver
import app.storage.NetworkStateRepository
import e.c.b.e.trigger.TriggerMonitor

/**
 * Reports wifi connection state changes to the [NetworkEventStabiliser].
 */
class WifiConnectionListener(
    private val networkStateRepository: NetworkStateRepository,
    private val networkEventStabiliser: NetworkEventStabiliser
) : BaseObserver(), NetworkEventListener, NetworkStateRepository.NetworkStateListener {

    private var currentState: TriggerMonitor.SourceListener? = null

    fun getNetworkInfo(): ConnectionState {
        // Reads the repository directly, whether or not a listener is set.
        return networkStateRepository.getWiFiConnectionState()
    }

    override fun getListener(): TriggerMonitor.SourceListener? {
        return currentState
    }

    // Listens to the repository only while a state is set
    override fun setListener(state: TriggerMonitor.SourceListener?) {
        currentState = state

        if (state == null) {
            // Clearing the listener also stops state-change callbacks from the repository.
            networkStateRepository.removeListener(this)
        } else {
            networkStateRepository.addListener(this)
        }
    }

    init {
        networkEventStabiliser.wifiListener = this
    }

    override fun onNetworkEvent() {
        notifyTriggered()
    }

    override fun onNetworkStateChanged() {
        networkEventStabiliser.onEvent(
            event = NetworkEventType.WIFI_CONNECTED_STATE_UPDATED
        )
    }
}
