/*
 * Checks DatabaseKeyValueStore over KeyValueTable. Strings, longs and booleans are written and
 * read back, and writing a key again replaces its row. Reading a missing or removed key returns
 * the default the caller passes.
 */
package app.sdk.core

import app.db.sqlite.providerDataSource
import app.sdk.core.measurement.db.table.KeyValueTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseKeyValueStoreTest {

    private val dataSource = providerDataSource()
    private val store = DatabaseKeyValueStore(dataSource, KeyValueTable)

    @Test
    fun storesReadsOverwritesAndRemovesAValue() {
        store.store("sdk_version", "1.0")
        store.store("sdk_version", "2.0")
        store.putLong("back", 7L)
        store.store(key = "sdk_enabled", value = false)

        assertEquals("2.0", store.getString("sdk_version", null))
        // Rows for the key are counted directly in the table, so the second write must replace the
        // first row rather than add another.
        assertEquals(1, dataSource.query(KeyValueTable).count { it.key == "sdk_version" })
        assertEquals(7L, store.getLong("back", -1L))
        assertEquals(false, store.getBoolean("sdk_enabled", true))

        store.remove("sdk_version")

        // After removal the caller's default comes back, just as it does for a key that was never
        // stored, shown next.
        assertEquals("gone", store.getString("sdk_version", "gone"))
        assertTrue(store.getBoolean("missing", true))
    }
}
