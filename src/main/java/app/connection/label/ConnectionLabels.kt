package app.connection.label

import android.content.Context
import android.telephony.TelephonyManager
import meteor.test.and.grade.internet.connection.speed.R
import networkstate.ConnectionType
import networkstate.NetworkUiState

/**
 * Builds the user-visible connection label from a nullable network state, taking all text from
 * string resources except the SSID and the operator name.
 */
object ConnectionLabels {
    /**
     * JvmStatic lets Java callers invoke this as a static method without going through INSTANCE.
     */
    @JvmStatic
    fun describeConnection(
        context: Context,
        state: NetworkUiState?
    ): String {
        // A null state yields a null connection type and falls to the else branch; inside the WIFI
        // and MOBILE branches, state is smart-cast to non-null.
        return when (state?.connectionType) {
            ConnectionType.WIFI -> {
                val base = context.getString(R.string.connection_wifi)
                // The suffix is dropped when the SSID is blank or matches the placeholder ignoring
                // case, leaving only the base text; SSID "Home" gives base + ": Home".
                val ssidSuffix = state.wifiSsid.takeIf {
                    it.isNotBlank() && !it.equals("<unknown ssid>", ignoreCase = true)
                }?.let { ": $it" }.orEmpty()
                "$base$ssidSuffix"
            }

            ConnectionType.MOBILE -> {
                // Trace with LTE: name "Carrier" gives cellular text + ": Carrier | " + 4G text,
                // while a blank name gives cellular text + ": " + 4G text, because the space
                // before the speed label is always added.
                val networkSuffix = if (state.networkName.isNotBlank()) {
                    " ${state.networkName} |"
                } else {
                    ""
                }
                // Maps the telephony type code to a generation label; any code not listed here
                // gets the unknown label.
                val speedLabel = when (state.networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_GSM ->
                        context.getString(R.string.two_g)

                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA ->
                        context.getString(R.string.three_g)

                    // Raw network type value without a public TelephonyManager constant
                    30 ->
                        context.getString(R.string.three_g)

                    TelephonyManager.NETWORK_TYPE_LTE ->
                        context.getString(R.string.four_g)

                    TelephonyManager.NETWORK_TYPE_NR ->
                        context.getString(R.string.five_g)

                    else -> {
                        context.getString(R.string.unknown)
                    }
                }
                "${context.getString(R.string.connection_cellular)}:$networkSuffix $speedLabel"
            }

            else -> {
                "Unhandled network connection type: ${state?.connectionType}"
                // Any other connection type, including a null state, shows the no-connection
                // label.
                context.getString(R.string.no_connection)
            }
        }
    }
}
