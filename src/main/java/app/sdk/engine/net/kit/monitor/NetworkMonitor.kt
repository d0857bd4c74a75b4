package app.sdk.engine.net.kit.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.sdk.engine.net.kit.Engine
import app.sdk.engine.net.kit.server.TestServer

/** Reads the connection a speed test runs on. */
class NetworkMonitor(private val context: Context?, server: TestServer, engine: Engine) {

    /** The active network's ConnectivityManager type (1 = Wi-Fi, 0 = mobile), -1 with none. */
    @Suppress("DEPRECATION")
    fun getConnectionType(): Int =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.type ?: -1

    /** The manager's TelephonyManager.NETWORK_TYPE_*; unknown without a manager or the permission. */
    @Suppress("DEPRECATION", "MissingPermission")
    fun getNetworkType(telephonyManager: TelephonyManager?): Int = try {
        // A null manager gives NETWORK_TYPE_UNKNOWN, the same as a missing permission.
        telephonyManager?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
    } catch (e: SecurityException) {
        // Reading networkType without phone-state permission throws SecurityException on Android,
        // so it is read as unknown.
        TelephonyManager.NETWORK_TYPE_UNKNOWN
    }
}
