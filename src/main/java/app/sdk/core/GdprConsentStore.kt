/*
 * Persists the consent flag under one key in the key-value store. It reads as false until
 * markGdprConsentGiven has stored a value.
 */
package app.sdk.core

import app.service.keyvalue.KeyValueStore
import app.storage.GdprConsentRepository

class GdprConsentStore(private val keyValueStore: KeyValueStore) : GdprConsentRepository {

    override val isGdprConsentGiven: Boolean
        get() = keyValueStore.getBoolean("gdpr_consent_given", false)

    override fun markGdprConsentGiven(given: Boolean) {
        keyValueStore.store(
            "gdpr_consent_given",
            given
        )
    }
}
