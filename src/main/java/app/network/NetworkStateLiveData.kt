/*
 * Watches telephony service state, network callbacks and connectivity broadcasts while it has
 * active observers, and publishes a NetworkUiState with connection type, mobile network type,
 * Wi-Fi SSID and network name. The phone state listener is the only source of serviceState; the
 * other two triggers can refresh only after a ServiceState has arrived, and they reuse the stored
 * one. refreshDataState picks a telephony network type and passes it to updateNetworkInfo, which
 * merges it with the active connection and posts the shared NetworkUiState object. Listeners are
 * registered in onActive and removed in onInactive.
 */
package app.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import h.a.a.a.a.a.permission.PermissionHelper
import app.sdk.util.getNetworkName
import networkstate.ConnectionType
import networkstate.NetworkUiState
import app.sdk.core.config.ConfigManager
import app.core.DeviceApi
import app.sdk.core.common.telephony.nr.NrStateRegexMatcher

/**
 * Network change triggers.
 *
 */
class NetworkStateLiveData(val context: Context,
                           val telephonyManager: TelephonyManager?,
                           val connectivityManager: ConnectivityManager?,
                           val wifiManager: WifiManager?,
                           private val nrStateMatcher: NrStateRegexMatcher,
                           configManager: ConfigManager,
                           private val deviceApi: DeviceApi,
                           private val networkUiState: NetworkUiState,
                           val permissionsManager : PermissionHelper) : LiveData<NetworkUiState>()  {

    /**
     * Last non-null ServiceState from the phone state listener; the receiver and
     * NetworkChangeCallback skip refreshing while it is null.
     */
    @VisibleForTesting
    public var serviceState : ServiceState? = null
    /**
     * Read once at construction and passed as the pattern argument to the NR state matcher on
     * every refresh.
     */
    @VisibleForTesting
    val configValue: String = configManager.config.configValue
    @VisibleForTesting
    public var networkCallback : ConnectivityManager.NetworkCallback? = null

    @VisibleForTesting
    val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            "onReceive() called with: context = $context, intent = $intent"
            // Only the presence of the NetworkInfo extra is checked; the refresh reads the active
            // network from ConnectivityManager instead of from this extra.
            val extra = intent?.getParcelableExtra<NetworkInfo?>(ConnectivityManager.EXTRA_NETWORK_INFO)
            if ((extra != null) && serviceState != null) {
                refreshDataState(serviceState!!)
            }
        }
    }

    @VisibleForTesting
    val phoneStateListener = object : PhoneStateListener() {
        @SuppressLint("NewApi")
        override fun onServiceStateChanged(serviceState: ServiceState?) {
            super.onServiceStateChanged(serviceState)
            "onServiceStateChanged: $serviceState"
            serviceState?.let {
                // Stored before refreshing so later network and broadcast triggers can reuse it.
                this@NetworkStateLiveData.serviceState = serviceState
                refreshDataState(serviceState)
            }
        }

    }



    /**
     * Refreshes the network UI state from the telephony service state.
     */
    @VisibleForTesting
    fun refreshDataState(serviceState: ServiceState) {
        "onDataServiceStateChanged() called with: serviceState = $serviceState"
        // NR state matched from the service state with the configured pattern.
        val nrServiceState = nrStateMatcher.matchNrState(serviceState, configValue)

        // Let Telephony to determine the actual network type.
        telephonyManager?.apply {
            // On Q and later the matched NR state takes precedence, then dataNetworkType, which
            // needs the phone state permission; below Q the legacy networkType is read without
            // that check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // NR state 3 is reported as an NR network type.
                if (nrServiceState != null && nrServiceState == 3) {
                    updateNetworkInfo(getNetworkName(this), TelephonyManager.NETWORK_TYPE_NR)
                } else {
                    if(permissionsManager.hasPhoneStatePermission()){
                        updateNetworkInfo(getNetworkName(this), dataNetworkType)
                    }else{
                        // -1 tells updateNetworkInfo not to override, so the mobile subtype from
                        // the active NetworkInfo is kept.
                        updateNetworkInfo(getNetworkName(this), -1)
                    }

                }
            } else {
                updateNetworkInfo(getNetworkName(this), this.networkType)
            }

        }
    }

    /**
     * Synchronized because the telephony listener, the network callback and the broadcast receiver
     * can all call in, and they all mutate the same networkUiState.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun updateNetworkInfo(networkName: String, networkType: Int) {
        var activeNetworkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo

        "updateNetworkInfoField: $activeNetworkInfo   \n" + ",State: " + networkUiState
        when {
            // A null activeNetworkInfo yields a null state, which is not in the array, so having
            // no active network falls through to NONE.
            activeNetworkInfo?.state in arrayOf(NetworkInfo.State.CONNECTING, NetworkInfo.State.CONNECTED) -> {
                // A connected type other than Wi-Fi or mobile matches neither branch, so all three
                // fields keep the values from the previous call.
                when {
                    activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI -> {
                        networkUiState.connectionType = ConnectionType.WIFI
                        networkUiState.connectionTypeInt = ConnectivityManager.TYPE_WIFI
                        // On Wi-Fi this stays -1, because the telephony override below applies
                        // only to MOBILE.
                        networkUiState.networkType = -1
                    }
                    activeNetworkInfo!!.type == ConnectivityManager.TYPE_MOBILE -> {
                        networkUiState.connectionType = ConnectionType.MOBILE
                        networkUiState.connectionTypeInt = ConnectivityManager.TYPE_MOBILE
                        networkUiState.networkType = activeNetworkInfo.subtype
                    }
                }
            }
            else -> {
                networkUiState.connectionType = ConnectionType.NONE
                networkUiState.connectionTypeInt = -1
                networkUiState.networkType = -1
            }
        }
        "updateDataState() updateNetworkInfoField with: networkUiState = $networkUiState"
        // Only a real telephony type (0 or more) overrides, on mobile; -1 leaves the value set above.
        if(networkType > -1 && networkUiState.connectionType == ConnectionType.MOBILE) {
            // Example: a mobile subtype of 13 with networkType 20 stores 20; with networkType -1
            // the subtype 13 stays; on Wi-Fi nothing changes.
            networkUiState.networkType = networkType
        }
        if(wifiManager != null) {
            val connectionInfo = wifiManager.connectionInfo
            var ssid = if (connectionInfo.ssid == null) "" else connectionInfo.ssid
            // Strips the double quotes WifiManager puts around SSIDs it can decode as UTF-8.
            ssid = ssid!!.replace("\"", "")
            networkUiState.wifiSsid = ssid
        }
        networkUiState.networkName = networkName
        networkUiState.let {
            "updateDataState() final networkUiState = $it"
            // postValue may be called from any thread; it posts the same networkUiState instance
            // each time, so observers receive that mutated object rather than a copy.
            postValue(it)

        }
    }



    @SuppressLint("NewApi")
    override fun onActive() {
        // trigger onServiceStateChanged - we need the telephony ServiceState
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)

        // Trigger network changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && permissionsManager.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            // The network callback is registered only on Lollipop and later with
            // ACCESS_NETWORK_STATE granted, and only for networks that offer the internet
            // capability.
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build().let {
                // A new callback is created on each activation and kept in the field, so
                // onInactive unregisters that same instance.
                networkCallback = NetworkChangeCallback(this)
                connectivityManager?.registerNetworkCallback(it, networkCallback!!)
            }
        }


        // Trigger connectivity changes.
        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).also { intentFilter ->
            context.registerReceiver(connectionReceiver, intentFilter)
        }
    }

    @SuppressLint("NewApi")
    override fun onInactive() {
        // LISTEN_NONE stops both the service state and the data connection updates subscribed in
        // onActive.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && permissionsManager.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        }
        context.unregisterReceiver(connectionReceiver)
    }

}
