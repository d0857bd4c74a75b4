/*
 * Checks that DeviceIdGenerator builds its id from the clock's time and a random suffix, and
 * stores it so that a second generator with a new store returns the same id.
 */
package app.sdk.core

import app.db.sqlite.providerDataSource
import app.sdk.core.measurement.db.table.KeyValueTable
import app.storage.DateTimeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdGeneratorTest {

    /**
     * A fixed clock, so the id's prefix is known in advance.
     */
    private val clock = object : DateTimeRepository() {
        override fun currentTimeMillis() = 1_700_000_000_000L
    }

    private fun newGenerator() = DeviceIdGenerator(DatabaseKeyValueStore(providerDataSource(), KeyValueTable), clock)

    @Test
    fun createsTheIdOnceAndKeepsItForANewGenerator() {
        val id = newGenerator().getOrCreateDeviceId()

        // The expected form is the clock's milliseconds, an underscore, then eight letters or
        // digits. The id itself is the failure message.
        assertTrue(id, id.matches(Regex("1700000000000_[0-9A-Za-z]{8}")))
        assertEquals(id, newGenerator().getOrCreateDeviceId())
    }
}
