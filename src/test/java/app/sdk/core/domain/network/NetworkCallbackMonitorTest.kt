/*
 * Checks that ConnectivityManager holds exactly one network callback while the cellular listener
 * has a listener set, and none once it is cleared. It also checks that a callback event reaches
 * the TriggerMonitor's trigger listener, with the CellularConnectionListener as its source.
 * Registrations are observed through Robolectric's shadow.
 */
package app.sdk.core.domain.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import app.core.DeviceSdk
import app.net.probe.NetworkEventStabiliser
import app.sdk.core.CellularConnectionListener
import app.sdk.core.ConnectivityNetworkState
import app.trigger.BaseObserver
import e.c.b.e.trigger.TriggerMonitor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkCallbackMonitorTest {

    @Test
    fun callbackIsHeldWhileADataSourceListensAndItsCallsReachTheMonitor() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val repository = ConnectivityNetworkState(
            DeviceSdk(), context.getSystemService(Context.WIFI_SERVICE) as WifiManager, connectivity,
            NetworkCallbackMonitor(connectivity, DeviceSdk())
        )
        // The stabiliser gets its own thread pool, so delivery may come from another thread. A
        // blocking queue therefore collects what the trigger listener hears, and poll waits up to
        // 30 s.
        val cellular = CellularConnectionListener(repository, NetworkEventStabiliser(10, Executors.newFixedThreadPool(1) as ThreadPoolExecutor))
        val heard = LinkedBlockingQueue<BaseObserver>()
        val monitor = TriggerMonitor()
        monitor.triggerListener = object : TriggerMonitor.TriggerListener {
            override fun onTriggerChanged(triggerDataSource: BaseObserver) {
                heard.add(triggerDataSource)
            }
        }

        // Setting the listener is expected to register the callback, and single() throws unless
        // there is exactly one.
        cellular.listener = monitor.listener
        val callback = shadowOf(connectivity).networkCallbacks.single()
        // The shadow's active network is reported lost through that callback.
        callback.onLost(connectivity.activeNetwork!!)
        // The source passed on must be the CellularConnectionListener instance itself.
        assertSame(cellular, heard.poll(30, TimeUnit.SECONDS))

        // Clearing the listener must unregister the callback.
        cellular.listener = null
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }
}
