package app.sdk.core

import app.storage.LocationRepository
import app.sdk.core.domain.trigger.TriggerMonitor

class LocationListenerHandler(
    locationRepository: LocationRepository
) : BaseLocationObserver(locationRepository), LocationRepository.LocationListener {

    override fun onRefresh() {
        notifyChanged()
    }

    /**
     * A non-null value subscribes this handler to the repository and null unsubscribes it; the
     * hasListener check prevents duplicate registration.
     */
    override var currentLocation: TriggerMonitor.CellularState? = null
        set(value) {
            field = value
        if (value == null) {
            // Locking the repository keeps the check and the add or remove together against other
            // threads doing the same.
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
