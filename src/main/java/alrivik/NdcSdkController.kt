/*
 * Wraps a measurement SDK behind SdkController by delegating to SdkUtils, ClientLauncher and
 * SdkStatus. Enabling and stopping both call checkSdkInitialised with a consent level and swallow
 * SdkNotInitialisedException, so neither throws when the SDK has not been initialised. disable and
 * setEnabled(false) both go through stop, and isEnabled asks SdkStatus whether the SDK is running.
 */
package alrivik

import android.content.Context
import vendor.measurement.classic.ClientLauncher
import app.speedtest.prefs.PreferencesManager
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException
import vendor.measurement.classic.state.SdkStatus
import app.sdk.util.SdkUtils

class NdcSdkController(val context: Context, val preferencesManager: PreferencesManager) : SdkController {

    override fun stop() {
        try {
            // Passes consent level 0, where enable passes ConsentLevel.ON.value.
            SdkUtils.checkSdkInitialised(context, 0)
        } catch (e: SdkNotInitialisedException) {
            // nothing to do while the SDK is not initialised
        }
    }

    override fun initialize() {
        // The client auth is read from preferences again on every call, so a value saved later is
        // used the next time this runs.
        val clientAuth = preferencesManager.clientAuth()
        ClientLauncher.initialise(context, clientAuth)
    }

    override fun getClientId(): String {
        // The id is read through the settings provider under the key "device_id_time".
        return SdkUtils.readSettingFromProvider(context, "device_id_time")
    }

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            try {
                SdkUtils.checkSdkInitialised(context, PreferencesManager.ConsentLevel.ON.value)
            } catch (e: SdkNotInitialisedException) {
                // nothing to do while the SDK is not initialised
            }
        } else {
            stop()
        }
    }

    override fun disable() {
        stop()
    }

    override fun isEnabled(): Boolean {
        return SdkStatus.isRunning(context)
    }


    override fun enable() {
        try {
            SdkUtils.checkSdkInitialised(context, PreferencesManager.ConsentLevel.ON.value)
        } catch (e: SdkNotInitialisedException) {
            // nothing to do while the SDK is not initialised
        }

    }

    override fun isSdkProcess(processName: String): Boolean {
        // Suffix match, e.g. "app:ndc_background_sdk" is true while "app" is false.
        return processName.endsWith(":ndc_background_sdk")
    }
}
