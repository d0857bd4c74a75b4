package app.sdk.core

import app.sdk.core.data.observer.BaseObserver
import app.measurement.model.LocationSettings
import app.storage.LocationSettingsRepository
import app.sdk.core.domain.trigger.TriggerMonitor

class LocationSettingsObserver(
    private val locationSettingsRepository: LocationSettingsRepository
) : BaseObserver(), LocationSettingsRepository.LocationSettingsListener {

    /**
     * Unlike the other location observers, this one adds or removes the listener with no presence
     * check on each assignment.
     */
    override var currentLocation: TriggerMonitor.CellularState? = null
        set(value) {
            field = value
            if (value == null) {
                locationSettingsRepository.removeListener(this)
            } else {
                locationSettingsRepository.addListener(this)
            }
        }

    /**
     * Notifies on every settings change, whether location was enabled or disabled.
     */
    override fun onLocationSettingsChanged(locationSettings: LocationSettings) {
        locationSettings.isEnabled
        notifyChanged()
    }
}
