/*
 * Runs against the Application that Robolectric creates and checks which SDK commands the app's
 * start and its SDK switches send. started() drains these from the started services. switchTo
 * writes the picked value to preferences and then applies the switch. A second test checks that
 * SdkSampler keeps returning the pick it stored.
 */
package meteor.test.and.grade.internet.connection.speed

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Looper
import android.os.Process
import app.secrets.SdkInitHelper
import app.speedtest.prefs.PreferencesManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import sampling.SdkSampler

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferencesManager.getInstance().getPreferences()

    /**
     * generateSequence stops at the first null. started() therefore drains every queued start in
     * order, and each call sees only the starts since the previous call.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra("EXECUTION_TYPE") }.toList()

    private fun switchTo(pick: Int) {
        // commit() writes synchronously, so applySdkSwitch reads the new pick.
        preferences.edit().putInt("pref_sdk_picked_int", pick).commit()
        Application.getSdkProcessManager().applySdkSwitch()
    }

    @Test
    fun theStartInitialisesThePickedSdkAndStopsTheOtherWhileItIsEnabled() {
        // SampledApplication's install was picked for the new SDK
        assertEquals(listOf("INITIALISE_SDK"), started())
        assertTrue(SdkInitHelper.isSdkEnabled(app))

        // Lists an SDK process with pid 4242 so that the switch has a process to kill.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(app.packageName, Process.myPid(), null), RunningAppProcessInfo(app.packageName + ":raltatia_sdk", 4242, null)
        ))
        switchTo(0)
        assertEquals(listOf("DISABLE_SDK"), started())
        assertFalse(SdkInitHelper.isSdkEnabled(app))
        // The kill is checked only after two seconds of main-looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ShadowProcess.wasKilled(4242))

        // Switching away from 0 is expected to queue INITIALISE_SDK and then ENABLE_SDK, and to
        // leave the SDK enabled.
        switchTo(99)
        assertEquals(listOf("INITIALISE_SDK", "ENABLE_SDK"), started())
        assertTrue(SdkInitHelper.isSdkEnabled(app))
    }

    @Test
    fun theSamplerKeepsItsPick() {
        // Removing the stored pick makes the sampler choose one itself.
        preferences.edit().remove("pref_sdk_picked_int").commit()
        val sampler = SdkSampler(PreferencesManager.getInstance())

        // Ten calls giving one distinct value, equal to the stored preference, shows that the
        // first pick is saved and then reused.
        val picks = List(10) { sampler.getPickedValue() }.distinct()

        assertEquals(listOf(preferences.getInt("pref_sdk_picked_int", -1)), picks)
    }
}
