package app.speedtest.ui

import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import com.raltatia.sdk.data.task.serveTaskSdkService
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity
import meteor.test.and.grade.internet.connection.speed.database.SpeedTestDatabase
import networkstate.ConnectionType
import networkstate.NetworkUiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeedTestFragmentTest {

    @After
    fun closeDatabase() {
        SpeedTestDatabase.instance?.close()
        SpeedTestDatabase.instance = null
    }

    private fun launch(): SpeedTestFragment {
        serveTaskSdkService(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
        views.forEach { (view, id) -> assertEquals(f.resources.getResourceName(id), id, view.id) }
        assertEquals(View.VISIBLE, f.startButton.visibility)
        assertEquals(f.screenHeight.toFloat(), f.cardLayout.translationY)
    }

    @Test
    fun showsTheCellularConnectionWithOperatorAndGeneration() {
        val f = launch()
        f.resultObserver.onChanged(NetworkUiState(TelephonyManager.NETWORK_TYPE_LTE, ConnectionType.MOBILE, 0, "", "Operator"))

        assertEquals("Cellular: Operator | 4G", f.connectionTypeText.text.toString())
        assertEquals("Connected to", f.connectedToText.text.toString())
    }
}
