/*
 * Maps an Android network type code to a NetworkType. Before that it checks an NR state code,
 * which the matcher extracts from the listener's service state using the regex in the current
 * background config. The config is read again on each call rather than held.
 */
package app.sdk.core.data.telephony

import android.telephony.TelephonyManager
import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import e.c.b.e.network.NetworkType
import app.storage.ConfigRepository

class NetworkGenerationChecker constructor(
    private val phoneStateRepository: SdkListener,
    private val nrStateRegexMatcher: NrStateRegexMatcher,
    private val configRepository: ConfigRepository

) {

    /**
     * The NR check runs before the type mapping, so even an LTE (13) or unknown type reports
     * FIVE_G while the matched code is 3.
     */
    fun getNetworkGeneration(networkType: Int): NetworkType {

        // NR state 3 means CONNECTED
        if (getNrStateCode() == 3) {
            return NetworkType.FIVE_G
        }

        // Any code not listed here maps to UNKNOWN, just as NETWORK_TYPE_UNKNOWN does.
        return when (networkType) {

            TelephonyManager.NETWORK_TYPE_GPRS,  // 1 2G
            TelephonyManager.NETWORK_TYPE_EDGE,  // 2 2G
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, // 7 2G
            TelephonyManager.NETWORK_TYPE_IDEN, // 11 2G
            TelephonyManager.NETWORK_TYPE_GSM // 16 2G
            -> NetworkType.TWO_G

            TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkType.UNKNOWN
            TelephonyManager.NETWORK_TYPE_UMTS,  // 3 3G
            TelephonyManager.NETWORK_TYPE_EVDO_0,  // 5 3G
            TelephonyManager.NETWORK_TYPE_EVDO_A,  // 6 3G
            TelephonyManager.NETWORK_TYPE_HSDPA,  // 8 3G
            TelephonyManager.NETWORK_TYPE_HSUPA,  // 9 3G
            TelephonyManager.NETWORK_TYPE_HSPA,  // 10 3G
            TelephonyManager.NETWORK_TYPE_EVDO_B,  // 12 3G
            TelephonyManager.NETWORK_TYPE_EHRPD,  // 14 3G
            TelephonyManager.NETWORK_TYPE_HSPAP // 15 3G
            -> NetworkType.THREE_G

            // IWLAN gets its own value instead of a cellular generation.
            TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.IWLAN

            TelephonyManager.NETWORK_TYPE_LTE,  // 13 4G
            19 // 19 4G, LTE carrier aggregation
            -> NetworkType.FOUR_G

            TelephonyManager.NETWORK_TYPE_NR -> NetworkType.FIVE_G
            else -> NetworkType.UNKNOWN
        }
    }

    /**
     * Nullable. A null never equals 3, so getNetworkGeneration then falls through to the type
     * mapping.
     */
    fun getNrStateCode(): Int? {
        return nrStateRegexMatcher.matchNrState(
                phoneStateRepository.serviceState,
                configRepository.getCurrentConfig().measurementConfig.backgroundConfig.regexNrState
        )
    }
}
