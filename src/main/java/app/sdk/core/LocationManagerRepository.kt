/*
 * Keeps two listener sets. Every add or remove runs updateRequests, which starts provider updates
 * when the first listener arrives and stops them when the last one leaves, using the requesting
 * flag. Each fix is converted to a DeviceLocation: update listeners get the new value, the cache
 * is replaced, and refresh listeners are notified. lastLocation reads the cache, falling back to
 * the newest last-known provider fix.
 */
package app.sdk.core

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import app.measurement.model.DeviceLocation
import app.storage.DateTimeRepository
import app.storage.LocationRepository
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Location from LocationManager's network and GPS providers. Updates are requested while any
 * listener is present; without location permission there are none, and the last location is the
 * empty default.
 */
class LocationManagerRepository(
    private val locationManager: LocationManager,
    private val dateTimeRepository: DateTimeRepository,
    private val minTimeMillis: Long = 60_000L
) : LocationRepository, LocationListener {
    /**
     * Update listeners receive each location; the plain listeners only get onRefresh.
     * Copy-on-write sets let the main-looper callback iterate while other threads add or remove,
     * and adding the same listener twice has no effect.
     */
    private val updateListeners = CopyOnWriteArraySet<LocationRepository.LocationUpdateListener>()
    private val listeners = CopyOnWriteArraySet<LocationRepository.LocationListener>()
    /**
     * Read and written only inside the synchronized updateRequests.
     */
    private var requesting = false

    @Volatile
    private var latest: DeviceLocation? = null

    /**
     * When nothing is cached, the newest last-known fix is looked up and cached. If there is none,
     * a default DeviceLocation is returned but not cached, so later reads try the providers again.
     */
    override val lastLocation: DeviceLocation
        get() = latest ?: lastKnownLocation()?.also { latest = it } ?: DeviceLocation()

    override fun hasUpdateListener(listener: LocationRepository.LocationUpdateListener) = updateListeners.contains(listener)

    override fun addUpdateListener(listener: LocationRepository.LocationUpdateListener) {
        updateListeners.add(listener)
        updateRequests()
    }

    override fun removeUpdateListener(listener: LocationRepository.LocationUpdateListener) {
        updateListeners.remove(listener)
        updateRequests()
    }

    override fun hasListener(listener: LocationRepository.LocationListener) = listeners.contains(listener)

    override fun addListener(listener: LocationRepository.LocationListener) {
        listeners.add(listener)
        updateRequests()
    }

    override fun removeListener(listener: LocationRepository.LocationListener) {
        listeners.remove(listener)
        updateRequests()
    }

    /** Update listeners hear of the new location while [lastLocation] still gives the one before. */
    override fun onLocationChanged(location: Location) {
        val deviceLocation = toDeviceLocation(location)
        updateListeners.forEach { it.onDeviceLocationChanged(deviceLocation) }
        latest = deviceLocation
        // Refresh listeners run after latest is set, so reading lastLocation inside onRefresh
        // gives this new location.
        listeners.forEach { it.onRefresh() }
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Needed before API 29, where it has no default")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    @Synchronized
    private fun updateRequests() {
        val wanted = updateListeners.isNotEmpty() || listeners.isNotEmpty()
        try {
            // Requests change only on a transition: adding a second listener while already
            // requesting, or removing one while another remains, does nothing.
            if (wanted && !requesting) {
                providers().forEach {
                    // A minimum distance of 0 leaves only the time interval as a limit. Callbacks
                    // arrive on the main looper, and both providers share this listener, so one
                    // removeUpdates stops them all.
                    locationManager.requestLocationUpdates(it, minTimeMillis, 0f, this, Looper.getMainLooper())
                }
                requesting = true
            } else if (!wanted && requesting) {
                locationManager.removeUpdates(this)
                requesting = false
            }
        } catch (e: SecurityException) {
            // Without permission, requesting stays false, so the next add or remove tries again.
            requesting = false
        }
    }

    /**
     * Keeps only the providers the device has, network first.
     */
    private fun providers() = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        .filter { locationManager.allProviders.contains(it) }

    private fun lastKnownLocation(): DeviceLocation? = try {
        // Picks the fix with the largest time: a network fix at 1000 and a GPS fix at 2000 yield
        // the GPS one.
        providers().mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { toDeviceLocation(it) }
    } catch (e: SecurityException) {
        null
    }

    /**
     * Nanoseconds become milliseconds, so 5_000_000_000 becomes 5000; before API 17 the value is
     * -1. A missing provider becomes "saved", a missing satellites extra gives 0, and the mock
     * flag is false before API 18.
     */
    @Suppress("DEPRECATION")
    private fun toDeviceLocation(location: Location) = DeviceLocation(
        latitude = location.latitude,
        longitude = location.longitude,
        provider = location.provider ?: "saved",
        elapsedRealTimeMillis = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) location.elapsedRealtimeNanos / 1_000_000 else -1L,
        receiveTime = dateTimeRepository.currentTimeMillis(),
        utcTime = location.time,
        altitude = location.altitude,
        speed = location.speed,
        bearing = location.bearing,
        accuracy = location.accuracy,
        satelliteCount = location.extras?.getInt("satellites") ?: 0,
        isFromMockProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider
    )
}
