/*
 * Checks that GDPR consent reads false on a new store, and that once it is marked given, a
 * separately built store over its own DatabaseKeyValueStore reads it as true.
 */
package app.sdk.core

import app.db.sqlite.providerDataSource
import app.sdk.core.measurement.db.table.KeyValueTable
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GdprConsentStoreTest {

    private fun newStore() = GdprConsentStore(DatabaseKeyValueStore(providerDataSource(), KeyValueTable))

    @Test
    fun consentIsOffUntilGivenAndSurvivesANewStore() {
        val store = newStore()
        assertFalse(store.isGdprConsentGiven)

        store.markGdprConsentGiven(true)

        // A new store is used here, so true can only come from the persisted value.
        assertTrue(newStore().isGdprConsentGiven)
    }
}
