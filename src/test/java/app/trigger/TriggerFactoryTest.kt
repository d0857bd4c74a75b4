/*
 * Builds a TriggerFactory from real Android system services under Robolectric and checks how
 * createTriggers turns trigger names into triggers. factory() wires network state, a network event
 * stabiliser, location settings and location repositories, and a location validator into the
 * factory's constructor. Each test calls factory() afresh, so two factories share no objects. The
 * first test compares lists from two separate factories, which only passes if triggers compare
 * equal across instances. The second sends a sticky battery broadcast before the triggers are
 * created, so the power triggers see an AC-plugged device.
 */
package app.trigger

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import app.core.DeviceSdk
import app.net.probe.NetworkEventStabiliser
import app.sdk.core.CellularConnectionListener
import app.sdk.core.ConnectivityNetworkState
import app.sdk.core.DeviceEventObserver
import app.measurement.model.LocationConfig
import app.sdk.core.LocationChangeHandler
import app.sdk.core.LocationListenerHandler
import app.sdk.core.LocationManagerRepository
import app.sdk.core.LocationManagerSettingsRepository
import app.sdk.core.domain.location.LocationValidator
import app.storage.DateTimeRepository
import app.sdk.core.LocationSettingsObserver
import app.sdk.core.PhoneCallState
import app.sdk.core.WifiConnectionListener
import app.sdk.core.domain.network.NetworkCallbackMonitor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TriggerFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new object graph, including its own single-thread pool for the
     * stabiliser, so results from two calls share no state.
     */
    private fun factory(): TriggerFactory {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val network = ConnectivityNetworkState(DeviceSdk(), wifiManager, connectivity, NetworkCallbackMonitor(connectivity, DeviceSdk()))
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which is why this cast
        // succeeds.
        val stabiliser = NetworkEventStabiliser(10, Executors.newFixedThreadPool(1) as ThreadPoolExecutor)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val settings = LocationManagerSettingsRepository(context, locationManager)
        val locations = LocationManagerRepository(locationManager, DateTimeRepository())
        val validator = LocationValidator(LocationConfig(60_000, 100, 0, 0, 0, 0, 1, 0, 1), DateTimeRepository())
        return TriggerFactory(
            context, network, WifiConnectionListener(network, stabiliser), CellularConnectionListener(network, stabiliser),
            DeviceEventObserver(), DeviceEventObserver(), DeviceEventObserver(), DeviceEventObserver(), PhoneCallState(),
            LocationSettingsObserver(settings), settings, LocationChangeHandler(locations, validator),
            LocationListenerHandler(locations), locations, validator
        )
    }

    @Test
    fun oneNameGivesEqualTriggersAndUnknownNamesAreSkipped() {
        // The two unknown names are expected to be dropped rather than raise an error, leaving
        // only the WIFI_CONNECTED trigger. For example, three names in give one trigger out.
        val first = factory().createTriggers(listOf("WIFI_CONNECTED", "NO_SUCH_TRIGGER", "RESERVED_9"))
        val second = factory().createTriggers(listOf("WIFI_CONNECTED"))

        // The lists come from different factory instances, so this equality holds only if triggers
        // compare by value rather than by identity.
        assertEquals(second, first)
        // single() also asserts that the one-name list holds exactly one trigger.
        assertTrue(first.contains(second.single()))
    }

    @Test
    fun powerTriggersFollowTheBatteryStatus() {
        // The broadcast is sticky and sent before the triggers exist. Any later read of
        // ACTION_BATTERY_CHANGED therefore reports EXTRA_PLUGGED as AC.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        // Destructuring assumes createTriggers keeps the order of the names it is given.
        val (connected, disconnected) = factory().createTriggers(listOf("POWER_CONNECTED", "POWER_DISCONNECTED"))

        assertTrue(connected.matches())
        assertFalse(disconnected.matches())
    }
}
