/*
 * Answers network-state questions from the platform's ConnectivityManager and WifiManager, and
 * hands listener registration straight to networkCallbackMonitor. Mobile and Wi-Fi connection
 * state both go through one private helper. That helper reads the active network's capabilities
 * when deviceSdk reports support for them, and otherwise falls back to the active NetworkInfo.
 * Only the active network is examined, so a transport that is up but not active reports
 * DISCONNECTED.
 */
package app.sdk.core

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import app.core.DeviceSdk
import app.measurement.model.ConnectionState
import app.sdk.core.domain.network.NetworkCallbackMonitor
import app.storage.NetworkStateRepository

class ConnectivityNetworkState(
    private val deviceSdk: DeviceSdk,
    private val wifiManager: WifiManager,
    private val connectivityManager: ConnectivityManager,
    private val networkCallbackMonitor: NetworkCallbackMonitor
) : NetworkStateRepository {

    /**
     * The listener methods hold no state here; each one only forwards to networkCallbackMonitor.
     */
    override fun addConnectionListener(listener: NetworkStateRepository.ConnectionListener) {
        networkCallbackMonitor.addConnectionListener(listener)
    }

    override fun addListener(listener: NetworkStateRepository.NetworkStateListener) {
        networkCallbackMonitor.addTypeListener(listener)
    }

    override fun removeListener(listener: NetworkStateRepository.NetworkStateListener) {
        networkCallbackMonitor.removeTypeListener(listener)
    }

    override fun removeConnectionListener(listener: NetworkStateRepository.ConnectionListener) {
        networkCallbackMonitor.removeConnectionListener(listener)
    }

    @SuppressLint("InlinedApi")
    override fun getMobileConnectionState(): ConnectionState {
        return getConnectionState(NetworkCapabilities.TRANSPORT_CELLULAR, ConnectivityManager.TYPE_MOBILE)
    }

    @SuppressLint("NewApi")
    override fun getMobileNetworkSubtype(): Int {
        // Returns the subtype of the first network whose NetworkInfo has type TYPE_MOBILE. If
        // deviceSdk reports no support, or no mobile network is found, the result is
        // NETWORK_TYPE_UNKNOWN.
        if (deviceSdk.supportsAllNetworks()) {
            for (network in connectivityManager.allNetworks) {
                val netInfo = connectivityManager.getNetworkInfo(network)
                if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    return netInfo.subtype
                }
            }
        }

        return TelephonyManager.NETWORK_TYPE_UNKNOWN
    }

    override fun isWifiEnabled(): Boolean {
        return wifiManager.isWifiEnabled
    }

    /**
     * Mobile is checked first and Wi-Fi only if mobile is not CONNECTED. An UNKNOWN state on both
     * counts as not connected.
     */
    override fun isConnected(): Boolean = getMobileConnectionState() == ConnectionState.CONNECTED ||
        getWiFiConnectionState() == ConnectionState.CONNECTED

    override fun getActiveNetworkType(): Int {
        // -1 is returned when there is no active NetworkInfo.
        val activeType = connectivityManager.activeNetworkInfo?.type ?: -1
        describeNetworkType(activeType)
        return activeType
    }

    @SuppressLint("InlinedApi")
    override fun getWiFiConnectionState(): ConnectionState {
        return getConnectionState(NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI)
    }

    @SuppressLint("NewApi")
    private fun getConnectionState(transportType: Int, networkType: Int): ConnectionState {
        return when {
            // In the capabilities path, missing capabilities give UNKNOWN. The result is CONNECTED
            // only when the active network carries the requested transport.
            deviceSdk.supportsNetworkCapabilities() -> {
                val network = connectivityManager.activeNetwork
                val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)

                when {
                    networkCapabilities == null -> ConnectionState.UNKNOWN
                    networkCapabilities.hasTransport(transportType) ->
                        ConnectionState.CONNECTED
                    else -> ConnectionState.DISCONNECTED
                }
            }
            else -> {
                // In the fallback path, both the type and the connected flag must match. For
                // example, asking for TYPE_WIFI while the active network is a connected
                // TYPE_MOBILE yields DISCONNECTED.
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                when {
                    activeNetworkInfo == null -> ConnectionState.UNKNOWN
                    else -> {
                        val connected = (activeNetworkInfo.type == networkType &&
                            activeNetworkInfo.isConnected)
                        describeNetworkType(activeNetworkInfo.type)
                        activeNetworkInfo.isConnected

                        if (connected) {
                            ConnectionState.CONNECTED
                        } else {
                            ConnectionState.DISCONNECTED
                        }
                    }
                }
            }
        }
    }

    /**
     * Labels a legacy type constant with its number in brackets. Any value not listed, including
     * null, falls to the "Unknown type" label.
     */
    private fun describeNetworkType(value: Int?): String {
        return when (value) {
            ConnectivityManager.TYPE_WIFI -> "WIFI ($value)"
            ConnectivityManager.TYPE_MOBILE -> "Mobile ($value)"
            ConnectivityManager.TYPE_NONE -> "None ($value)"
            else -> "Unknown type ($value)"
        }
    }
}
