package h.a.a.a.a.a.process

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Process
import alrivik.SdkController
import app.speedtest.prefs.PreferencesManager
import sampling.SdkSampler

class SdkProcessManager(
    private val context: Context,
    private val activityManager: ActivityManager,
    private val preferencesManager: PreferencesManager,
    private val oldSdk: SdkController,
    private val newSdk: SdkController,
    private val sdkPicker: SdkSampler
) {

    val activeSdk: SdkController
        get() = when (true) {
            // Chosen on every read, so the picker's current answer decides which controller is
            // active.
            sdkPicker.isSampled() -> newSdk
            else -> oldSdk
        }

    private val handler = Handler()

    fun acceptDataCollection() {
        preferencesManager.getPreferences().edit().putBoolean(
            "pref_has_user_agreed_to_collect_data", true
        ).apply()
        // The consent flag is written before the active SDK is told, so it is stored even if that
        // call throws.
        activeSdk.enable()
    }

    fun applySdkSwitch() {
        // The chosen SDK is started before the other is stopped, so one is always running during
        // the switch.
        activeSdk.initialize()
        when (true) {
            // The new SDK is active but the old SDK is still running: stop it and kill its process.
            (sdkPicker.isSampled() && oldSdk.isEnabled()) -> {
                oldSdk.stop()
                killSdkProcess(oldSdk)
            }
            // The old SDK is active but the new SDK is still running: stop it and kill its process.
            (!sdkPicker.isSampled() && newSdk.isEnabled()) -> {
                newSdk.stop()
                killSdkProcess(newSdk)
            }
            else -> {
            }
        }
    }

    class KillProcessRunnable(private val info: ActivityManager.RunningAppProcessInfo) :
        Runnable {

        override fun run() {
            Process.killProcess(info.pid)
        }
    }

    // Kills the first running process that belongs to the given SDK, after a 2 second delay.
    fun killSdkProcess(sdk: SdkController) {
        // Only the first matching process is killed; a null process list means nothing is killed.
        activityManager.runningAppProcesses?.forEach { processInfo ->
            if (sdk.isSdkProcess(processInfo.processName)) {
                // The kill runs 2000ms later on the handler, giving the stopped SDK time to shut
                // down.
                handler.postDelayed(KillProcessRunnable(processInfo), 2000)
                return
            }
        }
    }
}
