package app.storage

import app.measurement.model.LocationSettings

/**
 * The device's location settings, and listeners told when they change.
 */
interface LocationSettingsRepository {
    val settings: LocationSettings

    fun addListener(listener: LocationSettingsListener)

    fun removeListener(listener: LocationSettingsListener)

    interface LocationSettingsListener {
        // Receives the settings as they are after the change.
        fun onLocationSettingsChanged(locationSettings: LocationSettings)
    }
}
