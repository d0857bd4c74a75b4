package app.storage

import app.measurement.model.ApiSecret
import app.secrets.SecretsInitialiser

/**
 * The decoded API secrets of this process. A result without an ApiSecret (a secret that did not
 * decode) leaves the store empty.
 */
class SdkConfig {
    @Volatile
    private var apiSecret: ApiSecret? = null

    fun storeTestSecrets(result: SecretsInitialiser.InitialisedSecretsResult) {
        apiSecret = result.apiSecret
    }

    fun getApiSecret(): ApiSecret? = apiSecret
}
