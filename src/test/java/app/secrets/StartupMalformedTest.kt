package app.secrets

import app.core.ApplicationFlags
import app.core.StartupRunnable
import com.raltatia.sdk.data.task.takeSdkProcess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupMalformedTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved so a handler installed during startup is put back after the test and cannot reach
     * other tests.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    @Test
    fun malformedSecretLeavesNoSecretsAndNoCrash() {
        takeSdkProcess(app)
        var completions = 0
        // Only '&' separators around junk, so no field decodes.
        StartupRunnable(ApplicationFlags, "!&!&!&!&!&!&!&!") { completions++ }.run()
        // The right field count, but with a key cut to five bytes.
        StartupRunnable(ApplicationFlags, testSecret(5)) { completions++ }.run()
        assertNull(ApplicationFlags.secretsStore().getApiSecret())
        // Both runs must call their completion even though neither stored a secret.
        assertEquals(2, completions)
    }
}
