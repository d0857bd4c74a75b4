/*
 * Maps a subscription id to its SIM slot, answering null wherever the platform gives no usable
 * slot.
 */
package app.sdk.core.data.telephony

import android.annotation.SuppressLint
import android.telephony.SubscriptionManager
import app.core.DeviceSdk
import app.sdk.core.domain.subscription.TelephonySubscriptions

/**
 * Asks SubscriptionManager for a subscription's slot; it answers from API 29 on.
 */
class SubscriptionSlots(private val deviceSdk: DeviceSdk) : TelephonySubscriptions {

    @SuppressLint("NewApi")
    override fun getSlotIndex(subscriptionId: Int): Int? {
        if (!deviceSdk.isApi29OrAbove()) {
            return null
        }
        val slotIndex = SubscriptionManager.getSlotIndex(subscriptionId)
        // INVALID_SIM_SLOT_INDEX becomes null, so callers see a single marker for no slot.
        return if (slotIndex == SubscriptionManager.INVALID_SIM_SLOT_INDEX) null else slotIndex
    }
}
