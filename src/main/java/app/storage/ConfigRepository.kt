package app.storage

import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.measurement.model.TaskItemConfig

/**
 * The SDK's current configuration, its fetch times and the SDK enabled flag, kept across restarts.
 */
interface ConfigRepository {
    fun reloadConfig()

    /**
     * Kept per type. resetLastFetchTime and clearConfig reset it.
     */
    fun getLastFetchTime(type: String): Long

    fun setLastFetchTime(type: String, time: Long)

    fun isSdkEnabled(): Boolean

    fun setSdkEnabled(value: Boolean)

    fun refreshSdkEnabled()

    /**
     * After clearConfig this is the empty placeholder. After setDefaultConfig it is the default,
     * which is not stored.
     */
    fun getCurrentConfig(): Config

    fun hasConfig(): Boolean

    fun hasTaskConfig(taskName: String): Boolean

    /**
     * A config for one task, taken from the current configuration.
     */
    fun getConfigForTask(taskName: String?): Config

    fun getMeasurementConfig(): MeasurementConfig

    fun getTaskConfig(taskName: String): TaskItemConfig?

    fun storeSdkVersion()

    fun updateConfig(configMapResponse: ConfigResult.Success)

    fun resetLastFetchTime()

    /**
     * Forgets the stored config and its fetch time; the current one becomes the empty placeholder.
     */
    fun clearConfig()

    /**
     * Makes the default measurement config current without storing it.
     */
    fun setDefaultConfig()
}
