/*
 * Passes cellular state updates from the NetworkStateRepository into the NetworkEventStabiliser as
 * CELLULAR_CONNECTED_STATE_UPDATED events, and turns the stabiliser's onNetworkEvent callbacks
 * into trigger notifications through notifyTriggered. The stabiliser reaches this instance through
 * its cellularListener field, which is set at construction. Repository updates arrive only after
 * setListener has been given a non-null listener.
 */
package app.sdk.core

import app.net.probe.NetworkEventListener
import app.net.probe.NetworkEventStabiliser
import app.net.probe.NetworkEventType
import app.trigger.BaseObserver
import app.storage.NetworkStateRepository
import e.c.b.e.trigger.TriggerMonitor

/**
 * Reports cellular connection state changes to the [NetworkEventStabiliser].
 */
class CellularConnectionListener(
    private val networkStateRepository: NetworkStateRepository,
    private val networkEventStabiliser: NetworkEventStabiliser
) : BaseObserver(), NetworkStateRepository.NetworkStateListener, NetworkEventListener {

    private var currentState: TriggerMonitor.SourceListener? = null

    override fun getListener(): TriggerMonitor.SourceListener? {
        return currentState
    }

    // Listens to the repository only while a state is set
    override fun setListener(state: TriggerMonitor.SourceListener?) {
        currentState = state

        if (state == null) {
            networkStateRepository.removeListener(this)
        } else {
            networkStateRepository.addListener(this)
        }
    }

    init {
        networkEventStabiliser.cellularListener = this
    }

    override fun onNetworkEvent() {
        notifyTriggered()
    }

    override fun onNetworkStateChanged() {
        networkEventStabiliser.onEvent(
            event = NetworkEventType.CELLULAR_CONNECTED_STATE_UPDATED
        )
    }
}
