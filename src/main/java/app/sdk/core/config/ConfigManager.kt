package app.sdk.core.config

import org.json.JSONObject

/**
 * Holds the current speed test configuration for the whole process.
 */
class ConfigManager private constructor() {

    /**
     * Volatile, so a config swapped in by update is seen by other threads at once.
     */
    @JvmField
    @Volatile
    var config: SdkConfig = SdkConfig()

    /**
     * Replaces the configuration with one read from a remote configuration JSON.
     */
    fun update(json: JSONObject) {
        // The config is replaced as a whole. A reader holding the old object keeps its values.
        config = SdkConfig(SdkConfig.RemoteConfig(json))
    }

    companion object {
        private val instance = ConfigManager()

        @JvmStatic
        fun getInstance(): ConfigManager = instance
    }
}
