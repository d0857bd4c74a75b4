/*
 * Reduces the active connection type and the telephony network type to one integer code. The code
 * is recomputed only when either input differs from the last call; otherwise the cached code is
 * returned. A change of connection type picks 9 for Wi-Fi or 13 for anything else. A change of
 * telephony type alone is mapped through the old and new network generations. The constructor
 * records both inputs before its first update, so unless one changes in between, the cached code
 * starts at 0.
 */
package e.c.b.d.network

import android.net.ConnectivityManager
import app.sdk.engine.net.kit.network.NetworkGeneration
import app.storage.NetworkStateRepository
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.data.telephony.TelephonyRepository
import app.sdk.util.SdkUtils

class NetworkTypeTracker(
    private val networkStateRepository: NetworkStateRepository,
    telephonyFactory: TelephonyFactory
) {

    /**
     * The -1 values only last until init overwrites them with the real readings.
     */
    private var lastNetworkState = -1
    private var lastNetworkType = -1
    private var cachedNetworkType = 0
    private val telephony: TelephonyRepository = telephonyFactory.create()

    init {
        lastNetworkState = networkStateRepository.getActiveNetworkType()
        lastNetworkType = telephony.getNetworkType()
        updateNetworkType()
    }

    fun updateNetworkType(): Int {
        val currentNetworkState = networkStateRepository.getActiveNetworkType()
        val currentNetworkType = telephony.getNetworkType()
        if (currentNetworkState != lastNetworkState || lastNetworkType != currentNetworkType) {
            // a changed network state decides alone, otherwise the mobile generations are compared
            var newNetworkType: Int = when {
                currentNetworkState != lastNetworkState -> {
                    when (currentNetworkState) {
                        // Wi-Fi gives 9 and any other state gives 13, whatever the telephony
                        // type.
                        ConnectivityManager.TYPE_WIFI -> 9
                        else -> 13
                    }

                }
                else -> {
                    mapGeneration(lastNetworkType, currentNetworkType)
                }
            }
            // Both inputs are stored even when the code came from the connection-state branch, so
            // the next telephony change is compared against the current type.
            lastNetworkState = currentNetworkState
            lastNetworkType = currentNetworkType
            cachedNetworkType = newNetworkType
            return newNetworkType
        }
        return cachedNetworkType
    }

    /**
     * A 5G origin uses the 3G table. For example, 2G to 4G gives 7, and any unknown origin
     * generation gives 8.
     */
    private fun mapGeneration(last: Int, current: Int): Int {
        val lastGeneration: NetworkGeneration = SdkUtils.getNetworkGeneration(last)
        val newGeneration: NetworkGeneration = SdkUtils.getNetworkGeneration(current)
        return when(lastGeneration) {
            NetworkGeneration.TWO_G -> updateFromGenerationTwo(newGeneration)
            NetworkGeneration.THREE_G -> updateFromGenerationThree(newGeneration)
            NetworkGeneration.FOUR_G -> updateFromGenerationFour(lastGeneration, newGeneration)
            NetworkGeneration.FIVE_G -> updateFromGenerationThree(newGeneration)
            else -> 8
        }
    }

    /**
     * From 3G: 2G gives 10, 3G gives 3, 4G gives 6, and 5G is treated like 3G.
     */
    private fun updateFromGenerationThree( newGen: NetworkGeneration): Int {
        return when(newGen) {
            NetworkGeneration.TWO_G -> 10
            NetworkGeneration.THREE_G -> 3
            NetworkGeneration.FOUR_G -> 6
            NetworkGeneration.FIVE_G -> 3
            else -> 8
        }
    }

    /**
     * From 2G: 2G gives 2, 3G gives 5, 4G gives 7, and 5G is treated like 3G.
     */
    private fun updateFromGenerationTwo(  newGen: NetworkGeneration): Int {
        return when (newGen) {
            NetworkGeneration.TWO_G -> 2
            NetworkGeneration.THREE_G -> 5
            NetworkGeneration.FOUR_G -> 7
            NetworkGeneration.FIVE_G -> 5
            else -> 8
        }
    }

    private fun updateFromGenerationFour(  last: NetworkGeneration, newGen: NetworkGeneration): Int {
        return when(newGen) {
            NetworkGeneration.TWO_G -> {
                12
            }
            NetworkGeneration.THREE_G -> {
                11
            }
            NetworkGeneration.FOUR_G -> {
                // cachedNetworkType still holds the previous code here, because it is assigned
                // only after mapGeneration returns. For example, with a cache of 7, a change
                // between two 4G types keeps 7.
                cachedNetworkType
            }
            NetworkGeneration.FIVE_G -> 11
            else -> 8
        }
    }

}
