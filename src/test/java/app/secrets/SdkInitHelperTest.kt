/*
 * Checks that SdkInitHelper.initialise starts TaskSdkService with an intent that holds the
 * initialise action and the given secret, and that the manifest runs that service in its own named
 * process.
 */
package app.secrets

import com.raltatia.sdk.data.task.TaskSdkService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkInitHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mainProcessHandsTheSecretToTheSdkServiceInItsOwnProcess() {
        val secret = testSecret()
        // Earlier started services are cleared so that nextStartedService returns the one
        // initialise starts.
        shadowOf(app).clearStartedServices()

        SdkInitHelper.initialise(app, secret)

        val intent = shadowOf(app).nextStartedService
        // The intent is resolved through the package manager, so the service name and process are
        // read from the manifest.
        val service = app.packageManager.resolveService(intent, 0)!!.serviceInfo
        assertEquals(TaskSdkService::class.java.name, service.name)
        // The service's process name is the package name followed by a fixed suffix, which makes
        // it a separate process.
        assertEquals(app.packageName + ":raltatia_sdk", service.processName)
        assertEquals("INITIALISE_SDK", intent.getStringExtra("EXECUTION_TYPE"))
        assertEquals(secret, intent.getStringExtra("API_KEY"))
    }
}
