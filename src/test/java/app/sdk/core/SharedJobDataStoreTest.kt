/*
 * Checks SharedJobDataStore: a host and an IP saved under a task id read back for that id.
 */
package app.sdk.core

import app.db.sqlite.providerDataSource
import app.sdk.core.measurement.db.table.KeyValueTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedJobDataStoreTest {

    private val store = SharedJobDataStore(DatabaseKeyValueStore(providerDataSource(), KeyValueTable))

    @Test
    fun aTaskReadsOnlyWhatItsOwnJobsSavedLast() {
        store.saveHost(5L, "speed.example")
        store.saveIp(5L, "192.0.2.1")
        assertEquals("speed.example" to "192.0.2.1", store.getHost(5L) to store.getIp(5L))

        store.saveHost(6L, "video.example")

        // Saving a host for task 6 replaces the single stored host, so task 5 now reads null. Task
        // 5's IP, saved separately, is kept.
        assertNull(store.getHost(5L))
        assertEquals("video.example", store.getHost(6L))
        assertEquals("192.0.2.1", store.getIp(5L))
    }
}
