package app.jobs

import android.net.NetworkCapabilities
import app.core.RepositoryHolder
import app.core.ServiceLocator
import app.jobs.results.JobStatus
import app.measure.callback.JobIdFactory
import app.measure.callback.JobListener
import app.measure.callback.JobResult
import app.measurement.model.ApiSecret
import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.result.json.JobResultGrouper
import app.sdk.core.GooglePlayRepository
import app.secrets.SecretsInitialiser
import e.c.b.e.crypto.DigestProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import report.mapper.AppInfoMapper
import report.mapper.DeviceInfoMapper
import report.mapper.HttpLatencyMapper
import report.mapper.NetworkIpMapper
import report.mapper.ReportBuilder
import report.mapper.RunInfoMapper
import report.mapper.SpeedDownloadMapper
import report.mapper.SpeedSummaryMapper
import report.mapper.TelemetryMapper
import report.mapper.TracerouteResultMapper
import report.mapper.UdpResultMapper
import report.mapper.UploadResultMapper
import report.mapper.VideoResultMapper
import sdk.mobile.core.data.repository.DevicePublicIpRepository
import sdk.mobile.core.domain.upload.JobResultsUploader
import sdk.mobile.core.platform.ip.DeviceIpResolver
import sdk.mobile.core.platform.ip.HostAddressReader
import sdk.mobile.core.platform.ip.NetworkInterfaceReader

/**
 * Jobs built from a locator the way JobFactory builds them, and a listener that writes down what
 * a job reports.
 */
object TestJobs {
    const val HMAC_KEY = "5eed00ff5eed00ff"

    fun locator() = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }

    /** The test's own secret: a random-looking HMAC key and endpoints on the stand-in. */
    fun storeSecret(locator: ServiceLocator, baseUrl: String) = locator.secretsStore().storeTestSecrets(
        SecretsInitialiser.InitialisedSecretsResult(
            null, ApiSecret(HMAC_KEY, "client-1", "s3cret", "C0DE", "", baseUrl, "$baseUrl/results")
        )
    )

    fun storeConfig(locator: ServiceLocator, change: (MeasurementConfig) -> MeasurementConfig) =
        locator.configRepository().updateConfig(
            ConfigResult.Success(Config("2024-01-01", 3, 7, "hash-7", "cohort-a", change(MeasurementConfig.createDefault())))
        )

    /** Makes the active network a Wi-Fi one with internet access that the system has validated. */
    fun validateActiveNetwork(locator: ServiceLocator) {
        val connectivity = locator.connectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun devicePublicIpRepository(locator: ServiceLocator) = DevicePublicIpRepository(
        locator.keyValueRepository, DeviceIpResolver(HostAddressReader(), NetworkInterfaceReader()), locator.localStorage
    )

    fun reportBuilder(locator: ServiceLocator) = ReportBuilder(
        SpeedSummaryMapper(), SpeedDownloadMapper(), UploadResultMapper(), HttpLatencyMapper(), VideoResultMapper(),
        TelemetryMapper(), AppInfoMapper(), UdpResultMapper(), NetworkIpMapper(), DeviceInfoMapper(),
        RepositoryHolder(
            locator.deviceHardware, locator.networkStatusSettings, locator.parentApplication, locator.dateTimeRepository,
            locator.deviceIdGeneratorFactory, locator.keyValueRepository, locator.sdkConfigRepository,
            locator.appLifecycleRepository, GooglePlayRepository(locator.application), locator.locationRepository,
            DigestProvider(locator.keyProvider, locator.crashReporter), locator.sdkBuildNumber
        ),
        RunInfoMapper(), TracerouteResultMapper()
    )

    fun sendResultsJob(locator: ServiceLocator, type: JobType, resultTypes: List<String>) = SendResultsJob(
        locator.sdkConfigRepository, locator.gdprConsentRepository,
        JobResultsUploader(
            locator.apiClient, locator.jobResultRepository, locator.uploadStatsRepository, JobResultGrouper(),
            reportBuilder(locator), locator.keyProvider, locator.deviceInfoRepository
        ),
        locator.crashReporter, locator.dateTimeRepository, locator.sdkProcessChecker, locator.jobResultRepository,
        locator.connectionRepository, resultTypes, type, JobIdFactory()
    )

    /** Each report as "result <status or type>", "progress <type>" or "error <reason>". */
    class Outcomes : JobListener {
        val reports = mutableListOf<String>()
        val results = mutableListOf<JobResult>()

        override fun onResult(jobName: String, result: JobResult) {
            results += result
            reports += "result " + ((result as? JobStatus)?.status ?: result.javaClass.simpleName)
        }

        override fun onProgress(jobName: String, result: JobResult) {
            reports += "progress " + result.javaClass.simpleName
        }

        override fun onError(jobName: String, error: String) {
            reports += "error $error"
        }
    }
}
