/*
 * Maps each ReceiverType to a new receiver wired to the listener or observer given for that type.
 * The Wi-Fi and cellular types become NetworkStateReceivers, and call state becomes a
 * CallStateReceiver. The rest become DeviceEventReceivers with their action-to-trigger maps. Each
 * call builds a fresh receiver, so asking twice gives two receivers.
 */
package app.sdk.core.domain.receiver

import android.content.BroadcastReceiver
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import app.sdk.core.DeviceEventObserver
import app.sdk.core.PhoneCallState
import app.storage.NetworkStateRepository
import app.trigger.BatteryEvent
import app.trigger.PowerConnectionEvent
import app.trigger.ScreenEvent
import app.trigger.TriggerType

/**
 * Builds the receiver of each type, feeding the data source of that type's triggers. Every action
 * is a system broadcast.
 */
class ReceiverFactory(
    private val wifi: NetworkStateRepository.NetworkStateListener,
    private val cellular: NetworkStateRepository.NetworkStateListener,
    private val power: DeviceEventObserver,
    private val shutdown: DeviceEventObserver,
    private val battery: DeviceEventObserver,
    private val screen: DeviceEventObserver,
    private val phoneCallState: PhoneCallState
) {
    /**
     * The suppression covers the deprecated CONNECTIVITY_ACTION.
     */
    @Suppress("DEPRECATION")
    fun create(type: ReceiverType): BroadcastReceiver = when (type) {
        // Changes to the Wi-Fi enabled state and to the Wi-Fi network state both reach the same
        // wifi listener.
        ReceiverType.WIFI_STATE -> NetworkStateReceiver(
            wifi, WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION
        )
        // The cellular listener hears every connectivity change, not only cellular ones.
        ReceiverType.CELLULAR_STATE -> NetworkStateReceiver(cellular, ConnectivityManager.CONNECTIVITY_ACTION)
        ReceiverType.POWER_STATE -> DeviceEventReceiver(
            power, mapOf(
                Intent.ACTION_POWER_CONNECTED to PowerConnectionEvent.CONNECTED.triggerType,
                Intent.ACTION_POWER_DISCONNECTED to PowerConnectionEvent.DISCONNECTED.triggerType
            )
        )
        // Shutdown has a single action, mapped straight to the DEVICE_SHUTDOWN trigger type.
        ReceiverType.DEVICE_SHUTDOWN -> DeviceEventReceiver(shutdown, mapOf(Intent.ACTION_SHUTDOWN to TriggerType.DEVICE_SHUTDOWN))
        ReceiverType.BATTERY_STATE -> DeviceEventReceiver(
            battery, mapOf(
                Intent.ACTION_BATTERY_LOW to BatteryEvent.LOW.triggerType,
                Intent.ACTION_BATTERY_OKAY to BatteryEvent.OK.triggerType
            )
        )
        ReceiverType.SCREEN_STATE -> DeviceEventReceiver(
            screen, mapOf(
                Intent.ACTION_SCREEN_ON to ScreenEvent.SCREEN_ON.triggerType,
                Intent.ACTION_SCREEN_OFF to ScreenEvent.SCREEN_OFF.triggerType
            )
        )
        // The when covers every ReceiverType, so a new type fails to compile here until it is
        // handled.
        ReceiverType.CALL_STATE -> CallStateReceiver(phoneCallState)
    }
}
