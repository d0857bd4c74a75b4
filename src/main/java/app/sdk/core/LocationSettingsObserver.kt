/*
 * Turns every location settings change into notifyTriggered. It registers with the settings
 * repository when a trigger listener is set and unregisters when it is cleared.
 */
package app.sdk.core

import app.trigger.BaseObserver
import app.measurement.model.LocationSettings
import app.storage.LocationSettingsRepository
import e.c.b.e.trigger.TriggerMonitor

class LocationSettingsObserver(
    private val locationSettingsRepository: LocationSettingsRepository
) : BaseObserver(), LocationSettingsRepository.LocationSettingsListener {

    override fun setListener(value: TriggerMonitor.SourceListener?) {
            super.setListener(value)
            if (value == null) {
                // Unlike the location handlers, add and remove are called on every set without
                // first checking the current registration.
                locationSettingsRepository.removeListener(this)
            } else {
                locationSettingsRepository.addListener(this)
            }
        }

    override fun onLocationSettingsChanged(locationSettings: LocationSettings) {
        notifyTriggered()
    }
}
