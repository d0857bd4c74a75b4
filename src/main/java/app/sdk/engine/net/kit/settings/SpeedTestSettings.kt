package app.sdk.engine.net.kit.settings

import app.sdk.core.config.SdkConfig
import app.sdk.core.server.ServerRegistry
import app.sdk.engine.net.kit.server.TestServer
import org.json.JSONObject

/**
 * The speed test's counts from the remote configuration, under their snake_case names; a missing
 * key keeps its default. A download or upload lasts its count in seconds; pingCount is the pings
 * sent to each of the ping targets.
 */
class SpeedTestSettings private constructor(json: JSONObject) {
    /**
     * optInt also gives the default when the value cannot be read as a number.
     */
    @JvmField val manualDownloadCount = json.optInt("manual_download_count", 5)
    @JvmField val autoDownloadCount = json.optInt("auto_download_count", 5)
    @JvmField val manualUploadCount = json.optInt("manual_upload_count", 5)
    @JvmField val autoUploadCount = json.optInt("auto_upload_count", 5)
    @JvmField val autoPingCount = json.optInt("auto_ping_count", 5)
    @JvmField val autoDownloadDuration = json.optInt("auto_download_duration", 5)
    @JvmField val pingCount = json.optInt("ping_count", 5)
    /**
     * The upload count defaults to 1, where the other counts default to 5.
     */
    @JvmField val uploadCount = json.optInt("upload_count", 1)
    /**
     * Ping mode 0 unless the configuration sets it.
     */
    @JvmField val pingMode = json.optInt("ping_mode", 0)
    /**
     * Never read from the configuration: always the one default server, so PingTask pings at most
     * one target whatever its targetCount.
     */
    @JvmField val pingTargets: List<TestServer> = listOf(ServerRegistry.Defaults.server)

    companion object {
        @JvmStatic
        fun fromConfig(config: SdkConfig) = SpeedTestSettings(config.remoteConfig.json)
    }
}
