/*
 * Runs a manual speed test through a bound SpeedTestService client and the remote service. It
 * checks the exact state sequence, the measured speeds, the single saved results line and the
 * network fields. The test fakes a connected Wi-Fi network through Robolectric shadows and loads
 * transfer and ping counts into ConfigManager. It then binds the client, idles the main looper,
 * starts the test and waits for JUST_COMPLETED. ConfigManager is a shared singleton, so it is
 * reset after each test.
 */
package app.speedtest.service

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import app.sdk.core.config.ConfigManager
import app.speedtest.control.result.ResultDetails
import app.speedtest.prefs.PreferencesManager
import meteor.test.and.grade.internet.connection.speed.AppLauncher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import speedtest.task.TaskState
import stub.speedtest.SpeedTestServerStub
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeedTestRemoteServiceTest {

    @After
    fun clearConfig() = ConfigManager.getInstance().update(JSONObject())

    @Test
    fun aSavingStartMeasuresThroughTheEngineToCompletionAndNamesItsNetwork() {
        val app = RuntimeEnvironment.getApplication()
        // The active network is reported as connected Wi-Fi, so both the result and the saved row
        // should carry TYPE_WIFI.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The SSID set here is expected back as wifiSsid and as the ssid field in the saved row.
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("CafeNet") })
        // One download and one upload for both manual and automatic runs, plus two pings.
        ConfigManager.getInstance().update(JSONObject(
            """{"manual_download_count":1,"auto_download_count":1,"manual_upload_count":1,"auto_upload_count":1,"ping_count":2}"""))
        val states = mutableListOf<TaskState>()
        var last: ResultDetails? = null
        val done = CountDownLatch(1)
        val client = SpeedTestService()
        client.callback = object : SpeedTestService.ServiceCallback {
            override fun notifyStateChanged(state: Int) = Unit
            override fun onNewValue(status: TaskState, result: ResultDetails) {
                states += status
                last = result
                // Only the final state opens the latch. Earlier states are just recorded.
                if (status == TaskState.JUST_COMPLETED) done.countDown()
            }
        }
        // The served instance is kept so that its filesDir can be checked for the results file
        // after the run.
        val service = AppLauncher.serveSpeedTestService()
        SpeedTestServerStub(8_000_000, 4_000_000).use { server ->
            PreferencesManager.getInstance().speedTestServer = server.baseUrl()
            client.bind(RuntimeEnvironment.getApplication())
            // Binding completes on the main looper. Idling it lets remoteService be set before the
            // code below dereferences it with !!.
            shadowOf(Looper.getMainLooper()).idle()
            // Started with true, after which the test expects exactly one line in the results
            // file.
            client.remoteService!!.startSpeedTest(true, SpeedTestService.MODE_MANUAL)
            assertTrue(done.await(30, TimeUnit.SECONDS))
        }

        // subList excludes its end index. So every enum value from DL_PREPARING up to, but not
        // including, ALREADY_COMPLETED must be reported once, in declaration order, and no other
        // state may appear.
        assertEquals(TaskState.vals.toList().subList(TaskState.DL_PREPARING.ordinal, TaskState.ALREADY_COMPLETED.ordinal), states)
        val result = last!!
        assertTrue(result.latency >= 0)
        assertTrue("download ${result.downloadSpeed} kbps", result.downloadSpeed in 4_000..9_000)
        assertTrue("upload ${result.uploadSpeed} kbps", result.uploadSpeed in 2_000..5_000)
        // The file holds one JSON object per line. A single run must write exactly one line, and
        // its upload_kbps must equal the in-memory result.
        val saved = File(service.filesDir, SpeedTestRemoteService.RESULTS_FILE).readLines()
        assertEquals(1, saved.size)
        assertEquals(result.uploadSpeed, JSONObject(saved[0]).getLong("upload_kbps"))
        // The result and the saved row must both report the faked Wi-Fi type and SSID.
        assertEquals(listOf(ConnectivityManager.TYPE_WIFI, "CafeNet"), listOf(result.connectionTypeInt, result.wifiSsid))
        assertEquals(listOf(ConnectivityManager.TYPE_WIFI, "CafeNet"), JSONObject(saved[0]).run { listOf(getInt("connection_type"), getString("ssid")) })
    }
}
