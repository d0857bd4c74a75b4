/*
 * Fires notifyTriggered each time the location repository calls onRefresh. The handler joins the
 * repository's listeners when a trigger listener is set and leaves them when it is cleared.
 */
package app.sdk.core

import app.storage.LocationRepository
import e.c.b.e.trigger.TriggerMonitor

class LocationListenerHandler(
    locationRepository: LocationRepository
) : BaseLocationObserver(locationRepository), LocationRepository.LocationListener {

    override fun onRefresh() {
        notifyTriggered()
    }

    override fun setListener(value: TriggerMonitor.SourceListener?) {
        super.setListener(value)
        if (value == null) {
            // Holding the repository's lock makes check-then-remove one step among callers that
            // lock the repository this way, and the add branch below does the same.
            synchronized(locationRepository) {
                if (locationRepository.hasListener(this@LocationListenerHandler)) {
                    locationRepository.removeListener(this@LocationListenerHandler)
                }
            }
        } else {
            synchronized(locationRepository) {
                if (!locationRepository.hasListener(this@LocationListenerHandler)) {
                    locationRepository.addListener(this@LocationListenerHandler)
                }
            }
        }
    }
}
