/*
 * Keeps Android broadcast receivers registered to match the triggers in use, plus a fixed list of
 * common receivers. A trigger's type is mapped to a ReceiverType; the type is recorded in a
 * ReceiverTypeRepository, and the receiver object is kept in a BroadcastReceiverRegistry so the
 * same instance can be unregistered later. All public entry points except the two low-level
 * register and unregister helpers lock on receiverTypeRepository, so trigger and common-receiver
 * changes never interleave.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import app.core.ApplicationFlags
import app.mapping.ReceiverTypeMapper
import app.sdk.core.domain.receiver.FilteredReceiver
import app.sdk.core.domain.receiver.ReceiverFactory
import app.sdk.core.domain.receiver.ReceiverType
import app.storage.BroadcastReceiverRegistry
import app.storage.ReceiverTypeRepository
import e.c.b.e.trigger.Trigger

class ReceiverRegistrar(
    private val context: Context,
    private val broadcastReceiverFactory: ReceiverFactory,
    private val receiverTypeRepository: ReceiverTypeRepository,
    private val broadcastReceiverRepository: BroadcastReceiverRegistry,
    private val receiverTypeMapper: ReceiverTypeMapper,
    private val commonReceivers: List<ReceiverEntry>
) {
    /**
     * Does nothing when the trigger type has no mapping or the type was never recorded; otherwise
     * it drops the receiver from the registry, unregisters it from the system, and removes the
     * type even if no receiver object was stored.
     */
    fun unregisterTrigger(trigger: Trigger) {
        synchronized (receiverTypeRepository) {
            val map: ReceiverType? = receiverTypeMapper.map(trigger.triggerType())
            map?.let {
                if (receiverTypeRepository.containsReceiverType(it)) {
                    val existingReceiver = broadcastReceiverRepository.getReceiver(it)
                    existingReceiver?.let { receiver ->
                        broadcastReceiverRepository.unregisterReceiver(it)
                        unregisterReceiver(receiver)
                    }
                    receiverTypeRepository.removeReceiverType(it)
                }
            }
        }
    }

    /**
     * A receiver already held in the registry is reused; only a newly created one is stored and
     * registered with the system. Calling this twice for the same type therefore registers it
     * once, while the type row is inserted only if missing.
     */
    fun registerTrigger(trigger: Trigger) {
        synchronized (receiverTypeRepository) {
            val map: ReceiverType? = receiverTypeMapper.map(trigger.triggerType())
            map?.let {
                var alreadyExist = false
                var receiver = broadcastReceiverRepository.getReceiver(it)
                if (receiver != null) {
                    alreadyExist = true
                } else {
                    receiver = broadcastReceiverFactory.create(it)
                }

                if (!receiverTypeRepository.containsReceiverType(it)) {
                    receiverTypeRepository.insertReceiverType(it)
                }

                if (!alreadyExist) {
                    broadcastReceiverRepository.registerReceiver(it, receiver)
                    registerReceiver(receiver)
                }
            }
        }
    }

    fun unregisterCommonReceivers() {
        synchronized (receiverTypeRepository) {
            commonReceivers.forEach {
                unregisterReceiver(it.receiver)
            }
        }
    }

    /**
     * Registering on the application context keeps the receiver alive beyond any short-lived
     * caller context. The cast supplies intentFilter(); a receiver that is not a FilteredReceiver
     * throws ClassCastException, which is not caught here.
     */
    fun registerReceiver(receiver: BroadcastReceiver) {
        try {
            receiver as FilteredReceiver
            context.applicationContext.registerReceiver(receiver, receiver.intentFilter())
        } catch (e: IllegalArgumentException) {
            // Already registered.
        }
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        try {
            context.applicationContext.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // Already unregistered.
        }
    }

    /**
     * Entries whose minSdkVersion is M (API 23) or higher are registered only while the SDK is
     * enabled in the config; lower values, including the default -1, always register. For example,
     * an entry with 23 is skipped when isSdkEnabled() is false, while a default entry is
     * registered.
     */
    fun registerCommonReceivers() {
        synchronized (receiverTypeRepository) {
            commonReceivers.forEach {
                if (it.minSdkVersion >= android.os.Build.VERSION_CODES.M) {
                    if (ApplicationFlags.instance.configRepository().isSdkEnabled()) {
                        registerReceiver(receiver = it.receiver)
                    }
                } else {
                    registerReceiver(receiver = it.receiver)
                }
            }
        }
    }

    /**
     * Pairs a receiver with a minSdkVersion that registerCommonReceivers uses as a gate; -1 is the
     * default when none is given.
     */
    class ReceiverEntry {
        val minSdkVersion: Int
        val receiver: BroadcastReceiver

        constructor(receiver: BroadcastReceiver, minSdkVersion: Int = -1) {
            this.receiver = receiver
            this.minSdkVersion = minSdkVersion
        }
    }
}
