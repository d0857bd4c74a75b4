package sdk.mobile.core.domain

import app.common.crash.CrashReporter
import app.net.probe.ClientFactory
import app.net.probe.FetchResult
import app.net.probe.Fetcher
import app.net.probe.MeasurementContext
import app.secrets.ResultHandler
import app.storage.ConfigRepository
import app.storage.SdkConfig
import app.task.scheduler.TaskScheduler

/**
 * Fetches the SDK config from the backend the API secret names (GET <apiEndpoint>/config) and hands
 * the answer to a ResultHandler, which feeds a downloaded config to the task scheduler.
 */
class ConfigUpdater(
    private val configRepository: ConfigRepository,
    private val secureInfoRepository: SdkConfig,
    private val taskScheduler: TaskScheduler,
    private val clientFactory: ClientFactory,
    private val crashReporter: CrashReporter,
    private val measurementContext: MeasurementContext
) {

    /**
     * What the fetch came to, after the ResultHandler had it; null without an API secret, when
     * nothing is fetched. The fetch runs on the calling thread.
     */
    @Synchronized
    fun update(): FetchResult? {
        // Without a secret there is no endpoint or client id to send.
        val apiSecret = secureInfoRepository.getApiSecret() ?: return null
        val handler = ResultHandler(configRepository, secureInfoRepository, taskScheduler, measurementContext, crashReporter, clientFactory)
        // Filled in by the callback during fetch. It stays null if the fetcher reports no result
        // before fetch returns.
        var outcome: FetchResult? = null
        handler.fetcher.setCallback(object : Fetcher.FetchCallback {
            override fun onProgress(current: Int, total: Int) = handler.onProgress(current, total)

            override fun onResult(result: FetchResult) {
                outcome = result
                // Kept for the return value, then passed on so the handler still applies it.
                handler.onResult(result)
            }
        })
        val headers = mapOf(
            HEADER_CLIENT_ID to apiSecret.id,
            HEADER_DEVICE_ID to measurementContext.installationInfoRepository.getOrCreateDeviceId()
        )
        // The trim keeps the path free of a double slash, so an endpoint ending in "/api/" gives
        // ".../api/config".
        handler.fetcher.fetch(apiSecret.apiEndpoint.trimEnd('/') + "/config", headers, 1)
        return outcome
    }

    /**
     * The same header names the results uploader sends.
     */
    companion object {
        const val HEADER_CLIENT_ID = "X-Client-Id"
        const val HEADER_DEVICE_ID = "X-Device-Id"
    }
}
