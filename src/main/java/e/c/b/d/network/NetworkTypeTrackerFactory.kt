package e.c.b.d.network

import app.storage.NetworkStateRepository
import app.sdk.core.data.telephony.TelephonyFactory

/**
 * Creates a new instance of NetworkTypeTracker on each call
 */
class NetworkTypeTrackerFactory(
    private val networkStateRepository: NetworkStateRepository,
    private val telephonyFactory: TelephonyFactory
) {

    /**
     * Each tracker reads its own baseline at construction, so instances share no state.
     */
    fun create() = NetworkTypeTracker(networkStateRepository, telephonyFactory)
}
