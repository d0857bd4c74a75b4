/*
 * Registers two Wi-Fi triggers through the SDK's receiver registrar and counts the SDK's
 * registered receivers on the Robolectric application. It checks that both triggers share one
 * receiver, and that unregistering one removes the receiver and its type.
 */
package app.receiver

import app.core.ApplicationFlags
import app.sdk.core.domain.receiver.FilteredReceiver
import app.sdk.core.domain.receiver.ReceiverType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverRegistrarTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only receivers that are FilteredReceiver instances are counted, so receivers registered by
     * other code do not affect the result.
     */
    private fun sdkReceivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is FilteredReceiver }

    @Test
    fun triggersOfOneTypeShareOneReceiverUntilTheTypeIsUnregistered() {
        ApplicationFlags.attach(app)
        val registrar = ApplicationFlags.receiverRegistrar()
        val (connected, disconnected) = ApplicationFlags.triggerFactory().createTriggers(listOf("WIFI_CONNECTED", "WIFI_DISCONNECTED"))

        registrar.registerTrigger(connected)
        registrar.registerTrigger(disconnected)
        // Both Wi-Fi triggers share one receiver.
        assertEquals(1, sdkReceivers())

        registrar.unregisterTrigger(connected)
        // Unregistering one trigger removes the shared receiver, even though the other trigger is
        // still registered.
        assertEquals(0, sdkReceivers())
        // The Wi-Fi state type is also removed from the receiver type repository.
        assertFalse(ApplicationFlags.receiverTypeRepository().containsReceiverType(ReceiverType.WIFI_STATE))
    }
}
