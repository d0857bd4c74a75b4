/*
 * Holds one Config in memory and mirrors it as JSON under "sdk_config_json-back" in the key/value
 * store, next to a last-fetch time, an SDK-enabled flag and an SDK version string. loadConfig runs
 * at construction and again on reloadConfig and clearConfig; it parses the stored JSON or falls
 * back to an empty default. updateConfig swaps the in-memory config and persists it, and every
 * task lookup reads the in-memory copy, so edits made directly in storage show only after a
 * reload.
 */
package app.sdk.core

import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.measurement.model.TaskItemConfig
import app.core.ServiceLocator
import app.service.keyvalue.KeyValueStore
import app.storage.ConfigRepository

/**
 * Configuration repository for the "back" config. It keeps the current configuration in memory
 * and persists it in the key/value store.
 */
class BackConfigRepository(
    private val serviceLocator: ServiceLocator
) : ConfigRepository {

    /**
     * Resolved through the service locator on every access rather than cached in a field.
     */
    private val storage: KeyValueStore
        get() = serviceLocator.getKeyValueStore()

    private var config: Config = Config(
        lastModifiedAt = "",
        metaId = -1,
        configId = -1,
        configHash = "",
        cohortId = "",
        measurementConfig = MeasurementConfig.createDefault() // empty config
    )

    init {
        // Runs after the property initializer above, so a stored config replaces the empty default
        // as soon as the object exists.
        config = loadConfig()
    }

    private fun loadConfig(): Config {

        // The return inside this inline let leaves loadConfig itself; only a missing key or a
        // failed parse reaches the default below.
        storage.getString("sdk_config_json-back", null)?.let { json ->

            when (val response = serviceLocator.getConfigMapper().fromJson(json)) {
                is ConfigResult.Success -> {
                    return response.config
                }
                is ConfigResult.Failure -> {
                    serviceLocator.crashReporter().reportError("ConfigRepositoryImpl: initialiseConfig()", response.exception)
                    // Drop the unreadable config and force a new fetch
                    storage.remove("sdk_config_json-back")
                    // Writing 0 under "back" makes getLastFetchTime("back") return 0 instead of
                    // the -1 used when no time was ever stored.
                    storage.putLong("back", 0L)
                }
            }
        }
        return Config(
            lastModifiedAt = "",
            metaId = -1,
            configId = -1,
            configHash = "",
            cohortId = "",
            measurementConfig = MeasurementConfig.createDefault() // empty config
        )
    }

    override fun reloadConfig() {
        config = loadConfig()
    }

    override fun getLastFetchTime(type: String): Long {
        return storage.getLong(type, -1L)
    }

    override fun setLastFetchTime(type: String, time: Long) {
        storage.putLong(type, time)
    }

    override fun isSdkEnabled(): Boolean {
        // With no stored row the SDK counts as enabled.
        return storage.getBoolean(key = "sdk_enabled", defaultValue = true)
    }

    override fun setSdkEnabled(value: Boolean) {
        storage.store(
            key = "sdk_enabled",
            value = value
        )
    }

    override fun refreshSdkEnabled() {
        val enabled = isSdkEnabled()
        // Writes the value just read back to storage, so a missing flag gets persisted as true.
        setSdkEnabled(enabled)
    }

    override fun getCurrentConfig(): Config {
        return config
    }

    override fun hasConfig(): Boolean {
        // False for the empty default, since its configHash is blank.
        return config.configHash.isNotEmpty()
    }

    override fun hasTaskConfig(taskName: String): Boolean {
        return config.measurementConfig.taskItemConfigs.any { it.name == taskName }
    }

    override fun getConfigForTask(taskName: String?): Config {
        // When no task item has this name, the whole config is returned instead.
        return config.measurementConfig.taskItemConfigs.find { it.name == taskName }?.config
            ?: config
    }

    override fun getMeasurementConfig(): MeasurementConfig {
        return config.measurementConfig
    }

    override fun getTaskConfig(taskName: String): TaskItemConfig? {
        return config.measurementConfig.taskItemConfigs.find { it.name == taskName }
    }

    override fun storeSdkVersion() {
        storage.store("sdk_version", "77.5.4")
    }

    override fun updateConfig(configMapResponse: ConfigResult.Success) {
        val newConfig = serviceLocator.getConfigMapper().toJson(configMapResponse)
        // An empty serialization leaves both memory and storage unchanged.
        if (newConfig.isNotEmpty()) {
            config = configMapResponse.config
            storage.store(
                key = "sdk_config_json-back",
                value = newConfig
            )
        }
    }

    override fun resetLastFetchTime() {
        storage.putLong("back", 0L)
    }

    override fun clearConfig() {
        storage.remove("sdk_config_json-back")
        // With the JSON removed, the reload below finds nothing stored and returns the empty
        // default.
        resetLastFetchTime()
        config = loadConfig()
    }

    override fun setDefaultConfig() {
        // Only the in-memory config changes; the stored JSON stays, so a later reloadConfig brings
        // it back.
        config = Config(
            lastModifiedAt = "",
            metaId = -1,
            configId = -1,
            configHash = "",
            cohortId = "",
            measurementConfig = MeasurementConfig.createDefault()
        )
    }
}
