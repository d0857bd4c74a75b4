package app.jobs

import android.app.KeyguardManager
import android.content.Context
import android.net.NetworkCapabilities
import app.core.ContentResolverHolder
import app.core.DeviceApi
import app.euicc.EuiccHandler
import e.c.b.d.fiveg.FiveGCollectorConfig
import e.c.b.d.fiveg.FiveGDataCollectorFactory
import sdk.mobile.core.data.reflection.LteReflectionCollectorFactory
import sdk.mobile.core.data.reflection.Reflector
import sdk.mobile.core.data.usage.collector.DataUsageCollector
import sdk.mobile.core.platform.device.status.AndroidBatteryStatus
import sdk.mobile.core.platform.device.status.AndroidDhcpStatus
import sdk.mobile.core.platform.device.status.AndroidScreenStatus
import sdk.mobile.core.platform.device.status.AndroidWifiStatus
import sdk.mobile.core.platform.device.status.network.AndroidNetworkCapability
import app.core.RepositoryHolder
import app.core.ServiceLocator
import app.measure.callback.JobIdFactory
import app.measurement.model.ApiSecret
import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.result.json.JobResultGrouper
import app.sdk.core.GooglePlayRepository
import app.secrets.SecretsInitialiser
import app.task.scheduler.TaskScheduler
import e.c.b.e.crypto.DigestProvider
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
 * Jobs built from a locator the way JobFactory builds them, and the secret, config and network the
 * job tests give the SDK.
 */
object TestJobs {
    const val HMAC_KEY = "5eed00ff5eed00ff"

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

    /** A task scheduler that writes down the configs it is given, as the locator's configParser. */
    fun recordingScheduler(locator: ServiceLocator, loaded: MutableList<String> = mutableListOf()) =
        object : TaskScheduler(locator.configRepository(), locator.dateTimeRepository()) {
            override fun refresh(reschedule: Boolean) {}

            override fun loadConfig(jsonConfig: String, forced: Boolean, reschedule: Boolean) {
                loaded += jsonConfig
            }

            override fun isConfigValid() = true
        }.also { locator.configParser = it }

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

    fun coreJob(locator: ServiceLocator) = CoreJob(
        locator.databaseHelper, locator.deviceSdk, locator.parentApplication, locator.networkStateRepository,
        locator.connectionRepository, locator.systemStatusProvider, locator.cellInfoUpdaterFactory,
        locator.telephonySubscriptions, locator.networkStatusSettings, locator.appLifecycleRepository,
        ContentResolverHolder(locator.application.contentResolver, locator.databaseHelper), "77.5.4", locator.versionCode,
        locator.connectionInfoProvider,
        FiveGDataCollectorFactory(FiveGCollectorConfig(locator.keyValueRepository, locator.telephonyInfo), locator.databaseHelper),
        AndroidWifiStatus(locator.wifiManager, locator.permissionChecker, locator.deviceSdk),
        AndroidDhcpStatus(locator.wifiManager, locator.permissionChecker), locator.dateTimeRepository,
        AndroidNetworkCapability(locator.connectivityManager, locator.permissionChecker, locator.deviceSdk),
        AndroidBatteryStatus(locator.application), locator.locationRepository, LteReflectionCollectorFactory(Reflector()),
        AndroidScreenStatus(
            locator.powerManager, locator.application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager, locator.deviceSdk
        ),
        EuiccHandler(null, DeviceApi.getInstance()), devicePublicIpRepository(locator), locator.cellInfoRepository,
        DataUsageCollector(locator.dataUsageReader, locator.dateTimeRepository), JobIdFactory()
    )
}
