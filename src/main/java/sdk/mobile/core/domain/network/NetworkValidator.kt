package sdk.mobile.core.domain.network

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.core.DeviceSdk

/**
 * Tells whether the active network reaches the internet.
 */
class NetworkValidator(private val connectivityManager: ConnectivityManager, private val deviceSdk: DeviceSdk) {

    /**
     * Where capabilities are known (API 23 on), the active network must offer internet access and
     * have been validated by the system; before that, it must be connected.
     */
    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    fun isNetworkValid(): Boolean {
        if (!deviceSdk.supportsNetworkCapabilities()) {
            // Before API 23 only the connection state is known. Being connected does not show that
            // the internet is reachable.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // VALIDATED is set only once the system's own connectivity check has passed, so a captive
        // portal reads false.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
