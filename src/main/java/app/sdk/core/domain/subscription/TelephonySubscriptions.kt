package app.sdk.core.domain.subscription

/**
 * The SIM slots of the device's telephony subscriptions.
 */
interface TelephonySubscriptions {
    /**
     * The slot the subscription sits in, or null when it is in none.
     */
    fun getSlotIndex(subscriptionId: Int): Int?
}
