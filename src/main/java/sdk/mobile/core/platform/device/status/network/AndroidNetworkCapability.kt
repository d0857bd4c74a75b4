/*
 * Reads a one-time snapshot of the active network: it asks ConnectivityManager for the active
 * Network, then for that network's NetworkCapabilities, and copies every capability flag,
 * transport flag and the two link bandwidth figures into one NetworkCapabilitiesInfo. Nothing is
 * cached, so each read() asks the platform again. The DeviceSdk check runs before any
 * ConnectivityManager call, and the lint suppressions on read() depend on that order. Any of the
 * three early exits yields null rather than a partly filled result.
 */
package sdk.mobile.core.platform.device.status.network

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.core.DeviceSdk
import app.core.sdk.data.jobs.result.NetworkCapabilitiesInfo
import app.sdk.core.domain.permission.PermissionSource

/**
 * Reads the capabilities and transports of the active network. A capability the device's Android
 * does not know yet reads as false.
 */
class AndroidNetworkCapability(
    private val connectivityManager: ConnectivityManager,
    permissionSource: PermissionSource,
    private val deviceSdk: DeviceSdk
) {

    /**
     * Null before API 23, or with no active network.
     */
    @SuppressLint("NewApi", "InlinedApi")
    fun read(): NetworkCapabilitiesInfo? {
        // This check has to stay first because activeNetwork only exists from API 23 on, and lint
        // no longer warns about that here.
        if (!deviceSdk.supportsNetworkCapabilities()) {
            return null
        }
        // No active network gives null instead of an all-false info, so callers can tell "not
        // connected" apart from "connected but without any capability".
        val network = connectivityManager.activeNetwork ?: return null
        // The network can go away between the two calls, and the capabilities lookup then yields
        // null, which is passed on the same way.
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return null
        // has and over read the same caps object, so every flag in the result describes one moment
        // and not several separate lookups.
        fun has(capability: Int) = caps.hasCapability(capability)
        fun over(transport: Int) = caps.hasTransport(transport)
        // The bandwidth fields are the platform's Kbps estimates for the link, copied as they are,
        // and not a throughput this class measured.
        return NetworkCapabilitiesInfo(
            captivePortal = has(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            cbsAvailable = has(NetworkCapabilities.NET_CAPABILITY_CBS),
            dunAvailable = has(NetworkCapabilities.NET_CAPABILITY_DUN),
            eimsAvailable = has(NetworkCapabilities.NET_CAPABILITY_EIMS),
            foregroundApps = has(NetworkCapabilities.NET_CAPABILITY_FOREGROUND),
            fotaAvailable = has(NetworkCapabilities.NET_CAPABILITY_FOTA),
            iaAvailable = has(NetworkCapabilities.NET_CAPABILITY_IA),
            imsAvailable = has(NetworkCapabilities.NET_CAPABILITY_IMS),
            internetAvailable = has(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            mmsAvailable = has(NetworkCapabilities.NET_CAPABILITY_MMS),
            rcsAvailable = has(NetworkCapabilities.NET_CAPABILITY_RCS),
            suplAvailable = has(NetworkCapabilities.NET_CAPABILITY_SUPL),
            wifiP2pAvailable = has(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P),
            xcapAvailable = has(NetworkCapabilities.NET_CAPABILITY_XCAP),
            notCongested = has(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED),
            notMetered = has(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            notRestricted = has(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED),
            notRoaming = has(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
            notSuspended = has(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
            notVpn = has(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
            trusted = has(NetworkCapabilities.NET_CAPABILITY_TRUSTED),
            validated = has(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            transportBluetooth = over(NetworkCapabilities.TRANSPORT_BLUETOOTH),
            transportCellular = over(NetworkCapabilities.TRANSPORT_CELLULAR),
            transportEthernet = over(NetworkCapabilities.TRANSPORT_ETHERNET),
            transportLowpan = over(NetworkCapabilities.TRANSPORT_LOWPAN),
            transportVpn = over(NetworkCapabilities.TRANSPORT_VPN),
            transportWifi = over(NetworkCapabilities.TRANSPORT_WIFI),
            transportWifiAware = over(NetworkCapabilities.TRANSPORT_WIFI_AWARE),
            upstreamBandwidthKbps = caps.linkUpstreamBandwidthKbps,
            downstreamBandwidthKbps = caps.linkDownstreamBandwidthKbps
        )
    }
}
