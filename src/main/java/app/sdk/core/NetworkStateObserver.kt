package app.sdk.core

import app.trigger.BaseObserver
import app.net.probe.NetworkEventListener
import app.net.probe.NetworkEventStabiliser
import app.storage.NetworkStateRepository

/**
 * Notifies registered objects when network events occur
 *
 * This observer depends on NetworkStateRepository
 */
class NetworkStateObserver(
    private val networkStateRepository: NetworkStateRepository,
    networkEventStabiliser: NetworkEventStabiliser
) : BaseObserver(), NetworkEventListener {

    /**
     * Registers with the stabiliser at construction, so stabilised network events reach this
     * observer from the start.
     */
    init {
        networkEventStabiliser.listener = this
    }

    /**
     * Notifies observers of a network event
     */
    override fun onNetworkEvent() {
        // Forwards the stabilised event to every registered observer without any filtering.
        notifyTriggered()
    }
}
