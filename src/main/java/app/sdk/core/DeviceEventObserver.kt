package app.sdk.core

import app.trigger.BaseObserver
import app.trigger.TriggerType

/**
 * The data source of a trigger family fed by a broadcast receiver (power, battery, screen,
 * shutdown). It keeps the trigger type of the last event.
 */
class DeviceEventObserver : BaseObserver() {
    @Volatile
    var lastEvent: TriggerType? = null
        private set

    fun onEvent(event: TriggerType) {
        // Set before notifyTriggered, so notified observers read this event.
        lastEvent = event
        notifyTriggered()
    }
}
