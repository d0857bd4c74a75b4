/*
 * Turns the outcome of a config fetch into an action. A Success result is decoded from bytes as
 * UTF-8 text and handed to the task scheduler to load. NotModified, NetworkError and
 * UnexpectedError results each fall back to getConfig, which returns null. An UnexpectedError is
 * also sent to the crash reporter.
 */
package app.secrets

import app.common.crash.CrashReporter
import app.measurement.model.Config
import app.net.probe.ClientFactory
import app.net.probe.FetchResult
import app.net.probe.Fetcher
import app.net.probe.MeasurementContext
import app.storage.ConfigRepository
import app.storage.SdkConfig
import app.task.scheduler.TaskScheduler

class ResultHandler(
    val configRepository: ConfigRepository,
    val secureInfoRepository: SdkConfig,
    val taskScheduler: TaskScheduler,
    val measurementContext: MeasurementContext,
    val crashReporter: CrashReporter,
    clientFactory: ClientFactory
) : Fetcher.FetchCallback {

    /**
     * Created once per handler, from the factory, when the handler is constructed.
     */
    val fetcher: Fetcher = clientFactory.createFetcher()

    override fun onResult(result: FetchResult) {
        result.javaClass.simpleName
        configRepository.hasConfig()

        // Until a config has been loaded, every result but a Success is dropped and only
        // getConfig() runs; a Success loads the downloaded config.
        if (!configRepository.hasConfig() && result !is FetchResult.Success) {
            getConfig()
            return
        }

        when (result) {
            is FetchResult.Success -> {
                // result.data holds raw bytes, and decoding them as UTF-8 gives the JSON text that
                // the scheduler loads.
                val configJson = result.data.toString(Charsets.UTF_8)
                taskScheduler.loadConfig(configJson, false, true)
            }
            FetchResult.NotModified -> {
                getConfig()
            }
            FetchResult.NetworkError -> {
                getConfig()
            }
            is FetchResult.UnexpectedError -> {
                getConfig()
                // The throwable is folded into the message string, so only its toString text
                // reaches the reporter.
                crashReporter.report("Unknown error. Do nothing : ${result.throwable}")
            }
        }
    }

    fun getConfig(): Config? {
        // always null; callers ignore the result
        return null
    }

    override fun onProgress(current: Int, total: Int) {
    }
}
