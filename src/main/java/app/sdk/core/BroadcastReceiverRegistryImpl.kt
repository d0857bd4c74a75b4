/*
 * Keeps at most one BroadcastReceiver for each ReceiverType in a map. Every read and write locks
 * that map, so calls from different threads see a consistent registry.
 */
package app.sdk.core

import android.content.BroadcastReceiver
import app.sdk.core.domain.receiver.ReceiverType
import app.storage.BroadcastReceiverRegistry

class BroadcastReceiverRegistryImpl : BroadcastReceiverRegistry {
    private val receivers = HashMap<ReceiverType, BroadcastReceiver>()

    override fun registerReceiver(receiverType: ReceiverType, broadcastReceiver: BroadcastReceiver) {
        synchronized(receivers) {
            // Registering a type that already has a receiver replaces the old entry.
            receivers[receiverType] = broadcastReceiver
        }
    }

    override fun unregisterReceiver(receiverType: ReceiverType) {
        synchronized(receivers) {
            receivers.remove(receiverType)
        }
    }

    /**
     * Returns null when no receiver is registered for the type.
     */
    override fun getReceiver(receiverType: ReceiverType): BroadcastReceiver? {
        synchronized(receivers) {
            return receivers[receiverType]
        }
    }
}
