/*
 * Checks SdkProcessChecker against the apps that answer a collector broadcast intent. When this
 * app is the only one answering, it reports the SDK as present. Once a receiver from another
 * package is added, it reports false.
 */
package app.secrets

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkProcessCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This broadcast action is queried through the package manager to find collector apps.
     */
    private val collectors = Intent("com.raltatia.IS_DATA_COLLECTOR")

    @Test
    fun thisAppAnswersAsCollectorAndYieldsOnlyToTheFirstPriorityApp() {
        val checker = SdkProcessChecker(app, app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // Precondition: this app's own manifest makes it the only receiver of the intent.
        assertEquals(listOf(app.packageName), app.packageManager.queryBroadcastReceivers(collectors, 0).map { it.activityInfo.packageName })
        assertTrue(checker.isSdkPresent())

        // Adds a receiver in another package through the shadow package manager, after which this
        // app no longer reports the SDK as present.
        shadowOf(app.packageManager).addResolveInfoForIntent(collectors, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.staircase3.raltatia"; name = "Collector" }
        })

        assertFalse(checker.isSdkPresent())
    }
}
