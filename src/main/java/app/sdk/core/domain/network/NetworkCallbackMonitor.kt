/*
 * Shares one system network callback across two listener sets. Each add or remove recomputes
 * whether any listener is left, then registers or unregisters the callback to match. When a
 * network becomes available or is lost, both sets are told, connection listeners first. A
 * capability change reaches only the type listeners.
 */
package app.sdk.core.domain.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.core.DeviceSdk
import app.storage.NetworkStateRepository
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds one ConnectivityManager.NetworkCallback, registered while any listener is present, and
 * passes its calls on to the listeners. Before API 21 there is no callback and the listeners hear
 * nothing from here.
 */
class NetworkCallbackMonitor(
    private val connectivityManager: ConnectivityManager,
    private val deviceSdk: DeviceSdk
) {
    /**
     * Copy-on-write sets let the callback iterate on the system's thread while listeners are added
     * or removed. A listener added twice is kept only once.
     */
    private val typeListeners = CopyOnWriteArraySet<NetworkStateRepository.NetworkStateListener>()
    private val connectionListeners = CopyOnWriteArraySet<NetworkStateRepository.ConnectionListener>()
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun addTypeListener(listener: NetworkStateRepository.NetworkStateListener) {
        typeListeners.add(listener)
        updateRegistration()
    }

    fun removeTypeListener(listener: NetworkStateRepository.NetworkStateListener) {
        typeListeners.remove(listener)
        updateRegistration()
    }

    fun addConnectionListener(listener: NetworkStateRepository.ConnectionListener) {
        connectionListeners.add(listener)
        updateRegistration()
    }

    fun removeConnectionListener(listener: NetworkStateRepository.ConnectionListener) {
        connectionListeners.remove(listener)
        updateRegistration()
    }

    /**
     * Synchronized so that two threads adding the first listeners cannot both register a callback.
     * The sets themselves change outside this lock, and each call works from their contents at
     * that moment.
     */
    @Synchronized
    private fun updateRegistration() {
        // Below Lollipop the callback stays null, while the sets still fill.
        if (!deviceSdk.isAtLeastLollipop) return
        val wanted = typeListeners.isNotEmpty() || connectionListeners.isNotEmpty()
        val current = callback
        if (wanted && current == null) {
            val created = createCallback()
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), created)
            // The callback is stored only after registration returns, so a throwing register
            // leaves it null and the next update tries again.
            callback = created
        } else if (!wanted && current != null) {
            connectivityManager.unregisterNetworkCallback(current)
            callback = null
        }
    }

    private fun createCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            connectionListeners.forEach { it.onConnectionChanged() }
            typeListeners.forEach { it.onNetworkStateChanged() }
        }

        override fun onLost(network: Network) {
            connectionListeners.forEach { it.onConnectionChanged() }
            typeListeners.forEach { it.onNetworkStateChanged() }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            typeListeners.forEach { it.onNetworkStateChanged() }
        }
    }
}
