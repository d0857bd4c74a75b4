package app.storage

import app.sdk.core.domain.receiver.ReceiverType

/**
 * The receiver types registered so far, kept across restarts of the SDK process.
 */
interface ReceiverTypeRepository {
    fun removeReceiverType(receiverType: ReceiverType): Int

    fun insertReceiverType(receiverType: ReceiverType): Long

    /**
     * Kept across restarts, so this stays true after the SDK process comes back.
     */
    fun containsReceiverType(receiverType: ReceiverType): Boolean
}
