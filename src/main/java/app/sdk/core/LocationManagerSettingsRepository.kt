/*
 * Settings are read fresh on every access. The first added listener registers a providers-changed
 * receiver on the application context, and removing the last listener unregisters it; both methods
 * are synchronized so these steps don't interleave.
 */
package app.sdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import app.measurement.model.LocationSettings
import app.storage.LocationSettingsRepository
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Reads the location settings from LocationManager and listens for the providers-changed
 * broadcast while any listener is present.
 */
class LocationManagerSettingsRepository(
    private val context: Context,
    private val locationManager: LocationManager
) : LocationSettingsRepository {
    private val listeners = CopyOnWriteArraySet<LocationSettingsRepository.LocationSettingsListener>()
    /**
     * Non-null exactly while the receiver is registered.
     */
    private var receiver: BroadcastReceiver? = null

    override val settings: LocationSettings
        get() {
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Location counts as enabled when either provider is on: GPS off and network on gives
            // (true, false, true).
            return LocationSettings(gps || network, gps, network)
        }

    @Synchronized
    override fun addListener(listener: LocationSettingsRepository.LocationSettingsListener) {
        listeners.add(listener)
        // Only the first listener registers; later additions share the same receiver.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // One snapshot is taken per broadcast and handed to every listener.
                    val current = settings
                    listeners.forEach { it.onLocationSettingsChanged(current) }
                }
            }.also {
                context.applicationContext.registerReceiver(it, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
            }
        }
    }

    @Synchronized
    override fun removeListener(listener: LocationSettingsRepository.LocationSettingsListener) {
        listeners.remove(listener)
        val current = receiver
        // Removing a listener that was never added, while none remain and no receiver is set,
        // changes nothing.
        if (listeners.isEmpty() && current != null) {
            context.applicationContext.unregisterReceiver(current)
            receiver = null
        }
    }
}
