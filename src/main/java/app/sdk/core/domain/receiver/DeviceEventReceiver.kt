package app.sdk.core.domain.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.sdk.core.DeviceEventObserver
import app.trigger.TriggerType

/**
 * Turns each action in [events] into its trigger type and hands it to the data source.
 */
class DeviceEventReceiver(
    private val observer: DeviceEventObserver,
    private val events: Map<String, TriggerType>
) : FilteredReceiver() {
    /**
     * The filter holds exactly the map's keys.
     */
    override fun intentFilter() = IntentFilter().apply { events.keys.forEach { addAction(it) } }

    override fun onReceive(context: Context, intent: Intent) {
        // A null action or one not in the map is dropped without a call.
        events[intent.action]?.let { observer.onEvent(it) }
    }
}
