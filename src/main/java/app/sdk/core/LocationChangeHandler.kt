/*
 * Triggers its observer when the device moves. Each update from the repository is compared with
 * the repository's last location, and notifyTriggered fires only if the distance reaches the
 * validator's minimum and the new location is valid. setListener adds or removes this handler as
 * an update listener, so updates arrive only while a trigger listener is set.
 */
package app.sdk.core

import android.location.Location
import app.sdk.core.domain.location.LocationValidator
import app.measurement.model.DeviceLocation
import app.storage.LocationRepository
import e.c.b.e.trigger.TriggerMonitor

class LocationChangeHandler(
    locationRepository: LocationRepository,
    private val locationValidator: LocationValidator
) : BaseLocationObserver(locationRepository), LocationRepository.LocationUpdateListener {

    override fun onDeviceLocationChanged(deviceLocation: DeviceLocation) {
        val lastLocation = locationRepository.lastLocation
        // With no stored coordinates there is nothing to measure from, so the update triggers
        // without distance or validity checks.
        if (lastLocation.hasCoordinates()) {
            val isFarEnough = distanceBetween(
                lastLocation,
                deviceLocation
            ) >= locationValidator.settings.minDistance
            val isValid = locationValidator.isValid(deviceLocation)
            if (isFarEnough && isValid) {
                notifyTriggered()
            }
        } else notifyTriggered()
    }

    /**
     * Calculates the distance between two points in meters
     */
    private fun distanceBetween(
        deviceLocationA: DeviceLocation,
        deviceLocationB: DeviceLocation
    ): Float {
        // Location.distanceBetween writes the distance in metres into the first element of this
        // array.
        val results = floatArrayOf(0f)
        Location.distanceBetween(
            deviceLocationA.latitude,
            deviceLocationA.longitude,
            deviceLocationB.latitude,
            deviceLocationB.longitude,
            results
        )
        return results[0]
    }

    override fun setListener(value: TriggerMonitor.SourceListener?) {
            super.setListener(value)
            if (value == null) {
                // The hasUpdateListener checks stop repeated calls from adding this handler twice
                // or removing it when absent.
                if (locationRepository.hasUpdateListener(this)) {
                    locationRepository.removeUpdateListener(this)
                }
            } else {
                if (!locationRepository.hasUpdateListener(this)) {
                    locationRepository.addUpdateListener(this)
                }
            }
        }
}
