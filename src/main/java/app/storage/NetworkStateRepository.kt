package app.storage

import app.measurement.model.ConnectionState

/**
 * The device's network state, and listeners told when it changes.
 */
interface NetworkStateRepository {
    /**
     * ConnectionListener hears only a network coming or going. NetworkStateListener hears any
     * state or capability change.
     */
    fun addConnectionListener(listener: ConnectionListener)

    fun removeConnectionListener(listener: ConnectionListener)

    fun addListener(listener: NetworkStateListener)

    fun removeListener(listener: NetworkStateListener)

    fun getMobileConnectionState(): ConnectionState

    fun getMobileNetworkSubtype(): Int

    fun isWifiEnabled(): Boolean

    fun isConnected(): Boolean

    fun getActiveNetworkType(): Int

    fun getWiFiConnectionState(): ConnectionState

    /** Told of any change of a network's state or capabilities. */
    interface NetworkStateListener {
        fun onNetworkStateChanged()
    }

    /** Told when a network comes or goes. */
    interface ConnectionListener {
        fun onConnectionChanged()
    }
}
