/*
 * Checks the speed test database on Robolectric. One test saves a result and reads it back by row
 * id and by time. The other builds a file with the older schema, which has no network_type column,
 * and checks that opening it gives existing rows -1. Both get the database through getInstance,
 * which hands out the static instance.
 */
package meteor.test.and.grade.internet.connection.speed.database

import android.database.sqlite.SQLiteDatabase
import app.speedtest.model.SpeedTestResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeedTestDatabaseTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Closing and nulling the static instance makes the next test's getInstance build a new
     * database instead of handing back the closed one.
     */
    @After
    fun closeDatabase() {
        SpeedTestDatabase.instance?.close()
        SpeedTestDatabase.instance = null
    }

    @Test
    fun savedResultIsReadBackUnderItsRowIdAndOnlyFromItsTimeOn() {
        val dao = SpeedTestDatabase.getInstance(context).getSpeedDao()
        val result = SpeedTestResult().apply {
            time = 5_000; latency = 21; downloadSpeed = 48_000; uploadSpeed = 9_500; wifiSsid = "Home"; networkType = 13
        }

        val id = dao.insert(result)

        // The time bound is inclusive: the row saved at 5_000 is returned for 5_000, and none is
        // returned for 5_001.
        val read = dao.getResultsSince(5_000).single()
        assertEquals(id, read.id)
        assertEquals(listOf(21L, 48_000L, 9_500L), listOf(read.latency, read.downloadSpeed, read.uploadSpeed))
        assertEquals(13 to "Home", read.networkType to read.wifiSsid)
        assertEquals(0, dao.getResultsSince(5_001).size)
        assertEquals(listOf(id), dao.getLatestResults().map { it.id })
    }

    @Test
    fun versionBeforeNetworkTypeIsMigratedAndItsRowsGetMinusOne() {
        // The file is created by hand before getInstance runs, so the database opens an existing
        // file. That file's schema is the CREATE statement with the network_type column cut out.
        val path = context.getDatabasePath("speed_frontend").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            SpeedTestDatabase_Impl.CREATE_SPEED_TEST.replace(", 'network_type' INTEGER NOT NULL DEFAULT -1", "").let(db::execSQL)
            db.execSQL("INSERT INTO speed_test (time, latitude, longitude, connection_type, latency, download_speed, upload_speed) VALUES (7, 0, 0, 0, 30, 1000, 500)")
            // The test relies on this user version to make getInstance upgrade the file. The row
            // inserted at time 7 must then read back with networkType -1.
            db.version = 3038000
        }

        val rows = SpeedTestDatabase.getInstance(context).getSpeedDao().getLatestResults()

        assertEquals(listOf(-1), rows.map { it.networkType })
    }
}
