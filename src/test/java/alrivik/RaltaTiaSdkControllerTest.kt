/*
 * Checks that RaltaTiaSdkController marks collection as on when enabled and off when stopped. It
 * also checks that each change reaches the SDK as a started service intent, whose extras name the
 * command and, for enabling, the consent. The intents are read back in start order from
 * Robolectric's shadow application.
 */
package alrivik

import app.secrets.SdkController
import app.secrets.SdkInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaltaTiaSdkControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun consentAndStopAreRecordedAndSentToTheSdkService() {
        // Resets the shared initialised flag and the list of started services, so state left by
        // another test cannot change which intents are seen or their order.
        SdkController.initialised.set(false)
        shadowOf(app).clearStartedServices()
        val controller = RaltaTiaSdkController(app)

        controller.enable()
        assertTrue(SdkInitHelper.isCollecting(app))
        // nextStartedService hands out intents in the order they were started, so the first is the
        // consent intent and the next one, after stop, is the disable command.
        val consent = shadowOf(app).nextStartedService
        assertEquals("ENABLE_COLLECTION", consent.getStringExtra("EXECUTION_TYPE"))
        assertTrue(consent.getBooleanExtra("CONSENT_GIVEN", false))

        controller.stop()
        assertFalse(controller.isEnabled())
        assertEquals("DISABLE_SDK", shadowOf(app).nextStartedService.getStringExtra("EXECUTION_TYPE"))
    }
}
