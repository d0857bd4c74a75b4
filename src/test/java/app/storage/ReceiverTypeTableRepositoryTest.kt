/*
 * Checks that ReceiverTypeTableRepository keeps receiver types in BroadcastReceiverTable as a set.
 * Inserting a type twice stores it once, a type never inserted is absent, and removing one type
 * deletes a single row and leaves the others in place.
 */
package app.storage

import app.db.sqlite.providerDataSource
import app.mapping.ReceiverTypeRowMapper
import app.sdk.core.domain.receiver.ReceiverType
import app.sdk.core.measurement.db.table.BroadcastReceiverTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiverTypeTableRepositoryTest {

    private val repository =
        ReceiverTypeTableRepository(providerDataSource(), ReceiverTypeRowMapper(), BroadcastReceiverTable)

    @Test
    fun storesEachTypeOnceAndRemovesIt() {
        repository.insertReceiverType(ReceiverType.WIFI_STATE)
        // A repeated insert must not add a second row, which the removal count of 1 below
        // confirms.
        repository.insertReceiverType(ReceiverType.WIFI_STATE)
        repository.insertReceiverType(ReceiverType.CALL_STATE)

        assertTrue(repository.containsReceiverType(ReceiverType.WIFI_STATE))
        assertFalse(repository.containsReceiverType(ReceiverType.POWER_STATE))

        assertEquals(1, repository.removeReceiverType(ReceiverType.WIFI_STATE))
        assertFalse(repository.containsReceiverType(ReceiverType.WIFI_STATE))
        assertTrue(repository.containsReceiverType(ReceiverType.CALL_STATE))
    }
}
