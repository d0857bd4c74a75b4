/*
 * Checks that ParentApplication reads the version code and target SDK from the package entry of
 * its context's package. A package name with no entry gives -1 for both and is not treated as
 * targeting SDK 29 or above.
 */
package app.core

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentApplicationTest {

    @Test
    fun readsVersionCodeAndTargetSdkFromTheAppManifest() {
        // The expected 1 and 34 are the values of the test application's manifest as Robolectric
        // loads it.
        val parent = ParentApplication(RuntimeEnvironment.getApplication())

        assertEquals(1L, parent.appVersionCode())
        assertEquals(34, parent.targetSdkVersion)
        assertTrue(parent.isTargetSdk29OrAbove())
    }

    @Test
    fun unknownPackageGivesMinusOneAndIsNotTargetingQ() {
        // Only the package name is overridden, so the package lookup misses while every other
        // context call still reaches the real application.
        val context = object : android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getPackageName() = "no.such.package"
        }
        val parent = ParentApplication(context)

        assertEquals(-1L, parent.appVersionCode())
        assertEquals(-1, parent.targetSdkVersion)
        assertFalse(parent.isTargetSdk29OrAbove())
    }
}
