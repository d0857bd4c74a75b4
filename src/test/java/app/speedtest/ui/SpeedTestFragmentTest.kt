package app.speedtest.ui

import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import app.sdk.core.config.ConfigManager
import app.speedtest.control.ApiSpeedTestRunner
import app.speedtest.prefs.PreferencesManager
import com.raltatia.sdk.data.task.serveTaskSdkService
import meteor.test.and.grade.internet.connection.speed.AppLauncher
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity
import meteor.test.and.grade.internet.connection.speed.database.SpeedTestDatabase
import networkstate.ConnectionType
import networkstate.NetworkUiState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import speedtest.task.TaskState
import stub.speedtest.SpeedTestServerStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeedTestFragmentTest {

    @After
    fun closeDatabase() {
        // The database and config are shared singletons; closing and clearing them keeps one
        // test's rows and settings out of the next.
        SpeedTestDatabase.instance?.close()
        SpeedTestDatabase.instance = null
        ConfigManager.getInstance().update(JSONObject())
    }

    private fun launch(): SpeedTestFragment {
        serveTaskSdkService(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling lets the activity's fragment work finish so currentFragment is set.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.currentFragment!!
    }

    @Test
    fun findsEveryViewOfItsLayoutAndShowsTheStartScreen() {
        val f = launch()
        val views = mapOf<View, Int>(
            f.startButton to R.id.btStartTest, f.fakeCircleAnchor to R.id.fakeViewToCalculatePositionToAnimateCircles,
            f.startAgainButton to R.id.btStartTestAgain, f.resultsRecycler to R.id.recyclerView,
            f.headerText to R.id.tvHeader, f.connectionTypeText to R.id.connectionTypeTextView,
            f.connectedToText to R.id.connectedToTextView, f.addMoreButton to R.id.btAddMore,
            f.pingCircle to R.id.circlePing, f.downloadCircle to R.id.circleDownload, f.uploadCircle to R.id.circleUpload,
            f.pingLabel to R.id.labelPing, f.downloadLabel to R.id.labelDownload, f.uploadLabel to R.id.labelUpload,
            f.introPingCircle to R.id.introCirclePing, f.introDownloadCircle to R.id.introCircleDownload,
            f.introUploadCircle to R.id.introCircleUpload, f.cardLayout to R.id.cardSpeedTest,
            f.closeCardButton to R.id.rlButtonCloseCard, f.resultHeader to R.id.layoutResultHeader,
            f.headerLayout to R.id.layoutHeader, f.refreshLayout to R.id.layoutRefreshTest,
            f.pingMeteor to R.id.pingMeteor, f.downloadMeteor to R.id.downloadMeteor,
            f.uploadMeteor to R.id.uploadMeteor, f.progressBar to R.id.pbSpeedTest)
        // The resource name is the failure message, so a mismatch names the view id.
        views.forEach { (view, id) -> assertEquals(f.resources.getResourceName(id), id, view.id) }
        assertEquals(View.VISIBLE, f.startButton.visibility)
        // The card starts one screen height down, off screen.
        assertEquals(f.screenHeight.toFloat(), f.cardLayout.translationY)
    }

    @Test
    fun showsTheCellularConnectionWithOperatorAndGeneration() {
        val f = launch()
        // An LTE mobile state is pushed straight to the observer; the label joins operator and
        // generation.
        f.networkStateObserver.onChanged(NetworkUiState(TelephonyManager.NETWORK_TYPE_LTE, ConnectionType.MOBILE, 0, "", "Operator"))

        assertEquals("Cellular: Operator | 4G", f.connectionTypeText.text.toString())
        assertEquals("Connected to", f.connectedToText.text.toString())
    }

    @Test
    fun aTestThatCannotStartLeavesNoRunningTestOnScreen() {
        // An empty server address means the runner cannot start.
        PreferencesManager.getInstance().speedTestServer = ""
        val f = launch()

        f.startTest()
        // Two seconds of looper time is enough for the screen to return to its start state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))

        assertEquals(0f, f.progressBar.alpha)
        assertEquals(View.VISIBLE, f.startButton.visibility)
    }

    /** Runs the main looper in step with real time until done() holds, for 60 s at most. */
    private fun loopUntil(done: () -> Boolean) {
        // Background threads do real network work, so the loop also sleeps to let wall-clock time
        // pass while the looper advances.
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // Fails if the 60 s ran out before done() held.
        assertTrue(done())
    }

    /**
     * A second screen whose start comes once the first screen's test has a download speed joins
     * that test: both reach its results, and it is saved once.
     */
    private fun aSecondScreenFollowsTheRunningTest(configure: (SpeedTestFragment) -> Unit) {
        SpeedTestServerStub(8_000_000, 4_000_000).use { server ->
            PreferencesManager.getInstance().speedTestServer = server.baseUrl()
            val first = launch().apply(configure)
            val second = launch()
            first.startTest()
            // The second start waits for a download speed, so it lands while the first test is
            // running.
            loopUntil { (Application.getServerProvider().currentResult?.downloadSpeed ?: -1) > 0 }
            second.startTest()
            // Looper time for the second screen's start to be handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
            val dao = SpeedTestDatabase.getInstance(first.requireContext()).getSpeedDao()
            loopUntil { listOf(first, second).all { it.testState == TaskState.JUST_COMPLETED } && dao.getLatestResults().isNotEmpty() }
            // Half a second more, then idling, lets late deliveries land, so a second save would
            // show if one came.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()

            val results = listOf(first, second).map { it.speedResult!!.run { listOf(latency, downloadSpeed, uploadSpeed) } }
            // Both screens must show the same latency, download and upload.
            assertEquals(results[0], results[1])
            assertTrue("$results", results[0][1] > 0 && results[0][2] > 0)
            // Only one row is saved, holding the shared upload speed.
            assertEquals(listOf(results[0][2]), dao.getLatestResults().map { it.uploadSpeed })
        }
    }

    @Test
    fun aScreenWhoseViewIsRebuiltGetsItsTestsResults() {
        SpeedTestServerStub(8_000_000, 4_000_000).use { server ->
            PreferencesManager.getInstance().speedTestServer = server.baseUrl()
            val f = launch()
            (f.speedTestRunner as ApiSpeedTestRunner).apply { downloadDurationMs = 1_000; uploadDurationMs = 1_000 }
            // Detaching and reattaching rebuilds the view before the start; the test must still
            // reach completion on the new view.
            f.parentFragmentManager.beginTransaction().detach(f).commitNow()
            f.parentFragmentManager.beginTransaction().attach(f).commitNow()

            f.startTest()

            loopUntil { f.testState == TaskState.JUST_COMPLETED }
        }
    }

    /**
     * A three-second upload leaves the second screen time to join while the test runs.
     */
    @Test
    fun aScreenOpenedDuringAnInProcessTestFollowsIt() = aSecondScreenFollowsTheRunningTest {
        (it.speedTestRunner as ApiSpeedTestRunner).apply { downloadDurationMs = 1_000; uploadDurationMs = 3_000 }
    }

    @Test
    fun aScreenOpenedDuringAServiceTestFollowsIt() {
        // Turning off api_speed_test sends the test through the service; three upload passes make
        // the run longer.
        ConfigManager.getInstance().update(JSONObject("""{"api_speed_test":false,"manual_download_count":1,
            "auto_download_count":1,"manual_upload_count":3,"auto_upload_count":3}"""))
        // The service is served before any screen launches so the screens can bind to it.
        AppLauncher.serveSpeedTestService()
        aSecondScreenFollowsTheRunningTest { }
    }
}
