/*
 * Checks that the WIFI_STATE receiver made by ReceiverFactory, once registered, passes a Wi-Fi
 * network-state broadcast to WifiConnectionListener, which then reports itself to the
 * TriggerMonitor's listener. The other sources the factory takes are built but play no part in the
 * check. The broadcast goes through the application context and Robolectric's main looper.
 */
package app.sdk.core.domain.receiver

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import app.core.DeviceSdk
import app.net.probe.NetworkEventStabiliser
import app.sdk.core.CellularConnectionListener
import app.sdk.core.ConnectivityNetworkState
import app.sdk.core.DeviceEventObserver
import app.sdk.core.PhoneCallState
import app.sdk.core.WifiConnectionListener
import app.sdk.core.domain.network.NetworkCallbackMonitor
import app.trigger.BaseObserver
import e.c.b.e.trigger.TriggerMonitor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverFactoryTest {

    @Test
    fun wifiBroadcastReachesTheMonitorsListenerThroughItsDataSource() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val repository = ConnectivityNetworkState(
            DeviceSdk(), context.getSystemService(Context.WIFI_SERVICE) as WifiManager, connectivity,
            NetworkCallbackMonitor(connectivity, DeviceSdk())
        )
        // One stabiliser on its own single-thread pool is shared by the Wi-Fi and cellular
        // listeners. Delivery may happen off the test thread, so results go into a blocking queue.
        val stabiliser = NetworkEventStabiliser(10, Executors.newFixedThreadPool(1) as ThreadPoolExecutor)
        val wifi = WifiConnectionListener(repository, stabiliser)
        val heard = LinkedBlockingQueue<BaseObserver>()
        val monitor = TriggerMonitor()
        monitor.triggerListener = object : TriggerMonitor.TriggerListener {
            override fun onTriggerChanged(triggerDataSource: BaseObserver) {
                heard.add(triggerDataSource)
            }
        }
        // The Wi-Fi listener is connected to the monitor before the broadcast is sent, so its
        // report can reach triggerListener.
        wifi.listener = monitor.listener
        // The cast throws ClassCastException unless the factory returns a FilteredReceiver for
        // WIFI_STATE. Its intentFilter supplies the actions to register for.
        val receiver = ReceiverFactory(
            wifi, CellularConnectionListener(repository, stabiliser), DeviceEventObserver(), DeviceEventObserver(),
            DeviceEventObserver(), DeviceEventObserver(), PhoneCallState()
        ).create(ReceiverType.WIFI_STATE) as FilteredReceiver
        context.registerReceiver(receiver, receiver.intentFilter())

        context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        // Robolectric delivers the broadcast on the main looper, so the looper is idled to run
        // onReceive before the test waits for the result.
        shadowOf(Looper.getMainLooper()).idle()

        // The source heard within 30 seconds must be the Wi-Fi listener object itself.
        assertSame(wifi, heard.poll(30, TimeUnit.SECONDS))
    }
}
