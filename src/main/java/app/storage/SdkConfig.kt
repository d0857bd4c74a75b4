package app.storage

import app.measurement.model.ApiSecret
import app.secrets.SecretsInitialiser
import app.service.keyvalue.KeyValueStore

/**
 * The API secrets: decoded in this process's memory, and in their encrypted form in the SDK's
 * storage, from which a process started without them decodes them again. A result without an
 * ApiSecret (a secret that did not decode) leaves the memory empty.
 */
class SdkConfig(private val storage: KeyValueStore, secretsInitialiser: SecretsInitialiser) {
    /**
     * Decoded once from storage when this is built. A failure while decoding leaves it null rather
     * than throwing.
     */
    @Volatile
    private var apiSecret: ApiSecret? = storage.getString(KEY_ENCRYPTED_API_SECRETS, null)
        ?.let { runCatching { secretsInitialiser.initialiseSecrets(it).apiSecret }.getOrNull() }

    fun storeTestSecrets(result: SecretsInitialiser.InitialisedSecretsResult) {
        apiSecret = result.apiSecret
        // When the result has no encrypted form, the stored secrets stay as they were while memory
        // takes the new result. A later process then decodes the stored ones.
        result.encryptedApiSecrets?.let { storage.store(KEY_ENCRYPTED_API_SECRETS, it) }
    }

    fun getApiSecret(): ApiSecret? = apiSecret

    private companion object {
        const val KEY_ENCRYPTED_API_SECRETS = "encrypted_api_secrets"
    }
}
