/*
 * Checks that the repository built by telephonyRepository reads the operator and data network type
 * from Robolectric's shadowed TelephonyManager, and maps the LTE type to NetworkType.FOUR_G.
 */
package app.sdk.core.data.telephony

import android.Manifest
import android.telephony.TelephonyManager
import app.core.ServiceLocator
import e.c.b.e.network.NetworkType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelephonyRepositoryTest {

    @Test
    fun readsTheOperatorAndGenerationOfTheDataNetwork() {
        val application = RuntimeEnvironment.getApplication()
        // The permission is granted, and the shadow values are set, before the repository is
        // built, so they are in place for every read below.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(application.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperator("310260")
            setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        }

        val telephony = telephonyRepository(ServiceLocator().apply { attach(application) })

        assertEquals("310260", telephony.getNetworkOperator())
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, telephony.getNetworkType())
        // The generation is derived from the type just read back, so this checks the mapping from
        // LTE to FOUR_G.
        assertEquals(NetworkType.FOUR_G, telephony.getNetworkGeneration(telephony.getNetworkType()))
    }
}
