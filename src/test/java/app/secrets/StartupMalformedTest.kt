package app.secrets

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import app.core.ApplicationFlags
import app.core.StartupRunnable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupMalformedTest {
    private val app = RuntimeEnvironment.getApplication()
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    @Test
    fun malformedSecretLeavesNoSecretsAndNoCrash() {
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); processName = app.packageName + ":raltatia_sdk"
        }))
        ApplicationFlags.attach(app)
        var completions = 0
        StartupRunnable(ApplicationFlags, "!&!&!&!&!&!&!&!") { completions++ }.run()
        StartupRunnable(ApplicationFlags, testSecret(5)) { completions++ }.run()
        assertNull(ApplicationFlags.secretsStore().getApiSecret())
        assertEquals(2, completions)
    }
}
