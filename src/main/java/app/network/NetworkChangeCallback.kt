/*
 * Turns network capability changes into state refreshes: when ConnectivityManager knows the
 * changed network and the owner already holds a ServiceState, it asks the owner
 * NetworkStateLiveData to recompute from that ServiceState.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkChangeCallback(val owner: NetworkStateLiveData) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        "onCapabilitiesChanged() called with: network = $network, networkCapabilities = $networkCapabilities"
        super.onCapabilitiesChanged(network, networkCapabilities)
        if ((owner.connectivityManager?.getNetworkInfo(network) != null) && owner.serviceState != null) {
            owner.refreshDataState(owner.serviceState!!)
        }
    }
}
