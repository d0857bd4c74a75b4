package app.storage

import android.content.BroadcastReceiver
import app.sdk.core.domain.receiver.ReceiverType

/**
 * The receivers registered in this process, by type.
 */
interface BroadcastReceiverRegistry {
    /**
     * The receiver is kept under its type.
     */
    fun registerReceiver(receiverType: ReceiverType, broadcastReceiver: BroadcastReceiver)

    fun unregisterReceiver(receiverType: ReceiverType)

    /**
     * Null when no receiver of that type is registered.
     */
    fun getReceiver(receiverType: ReceiverType): BroadcastReceiver?
}
