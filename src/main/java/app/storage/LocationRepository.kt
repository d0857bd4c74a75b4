/*
 * Declares a location store with two listener kinds: update listeners receive each new
 * DeviceLocation, while plain listeners are only told to refresh.
 */
package app.storage

import app.measurement.model.DeviceLocation

/**
 * The device's last known location, and listeners told of new ones.
 */
interface LocationRepository {
    val lastLocation: DeviceLocation

    fun hasUpdateListener(listener: LocationUpdateListener): Boolean

    fun addUpdateListener(listener: LocationUpdateListener)

    fun removeUpdateListener(listener: LocationUpdateListener)

    fun hasListener(listener: LocationListener): Boolean

    fun addListener(listener: LocationListener)

    fun removeListener(listener: LocationListener)

    interface LocationUpdateListener {
        fun onDeviceLocationChanged(deviceLocation: DeviceLocation)
    }

    interface LocationListener {
        fun onRefresh()

        /**
         * Has an empty default body, so implementers that need no notice of a missing location can
         * leave it out.
         */
        fun onLocationUnavailable() {}
    }
}
