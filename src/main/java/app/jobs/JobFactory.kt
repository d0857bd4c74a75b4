/*
 * Turns a job type or a job name into a new Job, assembling each job's constructor arguments from
 * the locator passed in, from the global ApplicationFlags holder, and from freshly made objects.
 * Most getters are lazy accessors: each checks a nullable backing field on the locator, builds and
 * stores the instance when it is null, and returns it with a non-null assertion. As a result,
 * every job built through any JobFactory on the same locator reuses those instances.
 * createJobByName resolves the name to a JobType and passes it to createJobForType, which picks a
 * branch by the type's ordinal; two of those branches call createSendResultsJob, which builds the
 * result uploader and its report mapper chain the first time it runs. No call order is required,
 * because every getter builds whatever it depends on when that is missing.
 */
package app.jobs

import android.app.KeyguardManager
import android.content.Context
import android.telephony.euicc.EuiccManager

import com.raltatia.sdk.data.traceroute.Traceroute

import e.c.b.d.network.NetworkTypeTrackerFactory
import app.euicc.EuiccHandler
import e.c.b.d.fiveg.FiveGCollectorConfig
import e.c.b.d.fiveg.FiveGDataCollectorFactory
import sdk.mobile.core.data.host.AndroidIpHostDetector
import report.mapper.TelemetryMapper
import report.mapper.AppInfoMapper
import report.mapper.DeviceInfoMapper
import report.mapper.SpeedDownloadMapper
import report.mapper.SpeedSummaryMapper
import report.mapper.LatencyResultConverter
import report.mapper.HttpLatencyMapper
import report.mapper.NetworkIpMapper
import report.mapper.RunInfoMapper
import report.mapper.ReportBuilder
import report.mapper.TracerouteResultMapper
import report.mapper.UdpResultMapper
import report.mapper.UploadResultMapper
import report.mapper.VideoResultMapper
import sdk.mobile.core.data.reflection.LteReflectionCollectorFactory
import sdk.mobile.core.data.reflection.Reflector
import sdk.mobile.core.data.repository.DevicePublicIpRepository
import app.sdk.core.GooglePlayRepository
import sdk.mobile.core.data.speed.SpeedMeasurementResultMapper
import app.mapping.SpeedTestConfigMapper
import app.sdk.core.data.telephony.TelephonyFactory
import sdk.mobile.core.data.test.TestFactory
import sdk.mobile.core.data.usage.collector.DataUsageCollector
import e.c.b.d.video.VideoPlayerFactory
import e.c.b.d.video.VideoUrlProvider
import sdk.mobile.core.domain.ConfigUpdater
import e.c.b.e.crypto.DigestProvider
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.mapper.EntityMapper
import app.result.json.JobResultGrouper
import sdk.mobile.core.domain.network.NetworkValidator
import app.storage.NetworkStateRepository
import app.storage.DateTimeRepository
import app.storage.SharedJobDataRepository
import sdk.mobile.core.domain.upload.JobResultsUploader
import e.c.b.e.video.HeadlessVideoPlayer
import e.c.b.e.video.VideoResourceFetcher
import e.c.b.e.video.VideoTestResultProcessor
import app.core.DeviceSdk
import app.core.RepositoryHolder
import app.core.ContentResolverHolder
import app.core.ParentApplication
import app.core.ServiceLocator
import app.core.ApplicationFlags
import app.core.DeviceApi
import app.measure.sdk.common.event.recorder.EventRecorder
import app.common.crash.CrashReporter
import sdk.mobile.core.platform.device.status.AndroidBatteryStatus
import sdk.mobile.core.platform.device.status.AndroidDhcpStatus
import sdk.mobile.core.platform.device.status.AndroidScreenStatus
import sdk.mobile.core.platform.device.status.AndroidWifiStatus
import sdk.mobile.core.platform.device.status.network.AndroidNetworkCapability
import sdk.mobile.core.platform.device.test.upload.UploadProviderFactory
import sdk.mobile.core.platform.device.util.NetworkClientFactory
import sdk.mobile.core.platform.device.video.VideoMeasurementResultMapper
import sdk.mobile.core.platform.device.video.VideoResourceGetterFactory
import sdk.mobile.core.platform.ip.DeviceIpResolver
import sdk.mobile.core.platform.ip.HostAddressReader
import sdk.mobile.core.platform.ip.NetworkInterfaceReader
import sdk.mobile.core.platform.ip.NetworkResource

import kotlin.NoWhenBranchMatchedException

// Builds jobs; shared dependencies are created on the service locator on first use.
class JobFactory(val serviceLocator: ServiceLocator) {

    /**
     * Cached on the locator and built from the locator's network state repository and telephony
     * factory; the download, upload and latency branches all receive this one instance.
     */
    val networkTypeTrackerFactory: NetworkTypeTrackerFactory
        get() {
            if (serviceLocator._networkTypeTrackerFactory == null) {
                serviceLocator._networkTypeTrackerFactory = NetworkTypeTrackerFactory(
                    serviceLocator.networkStateRepository,
                    serviceLocator.telephonyFactory
                )
            }
            // The non-null assertion cannot fail on this call path, because the field was filled
            // just above whenever it was null; the same holds for every check, build and return
            // with !! in this file.
            return serviceLocator._networkTypeTrackerFactory!!
        }

    /**
     * Pass-throughs like this one read the locator on every access and keep no copy in this
     * factory, so a value changed on the locator is seen by the next job built.
     */
    val context: Context
        get() = serviceLocator.application

    val crashReporter: CrashReporter
        get() = serviceLocator.crashReporter

    /**
     * The same version code goes to CoreJob, DailyJob and ReflectionJob, each in a different
     * parameter position.
     */
    val versionCode: Int
        get() = serviceLocator.versionCode

    val dateTimeRepository: DateTimeRepository
        get() = serviceLocator.dateTimeRepository

    /**
     * Built once per locator and shared by CoreJob, PublicIpJob and NetworkChangeJob. The device
     * IP resolver it needs is itself cached on the locator, so a resolver already placed there is
     * reused rather than rebuilt.
     */
    val devicePublicIpRepository: DevicePublicIpRepository
        get() {
            if (serviceLocator._devicePublicIpRepository == null) {
                val configRepository = serviceLocator.configRepository
                // The resolver is only checked inside this block; when the repository already
                // exists, this getter leaves a missing resolver unset.
                if (serviceLocator._deviceIpResolver == null) {
                    // Both readers are fresh objects that live on only inside the cached resolver.
                    val networkInterfaceReader = NetworkInterfaceReader()
                    val hostAddressReader = HostAddressReader()
                    serviceLocator._deviceIpResolver = DeviceIpResolver(hostAddressReader, networkInterfaceReader)
                }
                val deviceIpResolver = serviceLocator._deviceIpResolver!!
                val localStorage = serviceLocator.localStorage
                // The config repository, the resolver and the local storage are captured when the
                // repository is first built; later changes to those locator values do not reach
                // it.
                serviceLocator._devicePublicIpRepository =
                    DevicePublicIpRepository(configRepository, deviceIpResolver, localStorage)
            }
            return serviceLocator._devicePublicIpRepository!!
        }

    val deviceSdk: DeviceSdk
        get() = serviceLocator.deviceSdk

    /**
     * One JobIdFactory per locator. Every branch of createJobForType and every send-results job
     * receives this cached instance.
     */
    val jobIdFactory: JobIdFactory
        get() {
            if (serviceLocator._jobIdFactory == null) {
                serviceLocator._jobIdFactory = JobIdFactory()
            }
            return serviceLocator._jobIdFactory!!
        }

    /**
     * Exposed as EntityMapper but filled with a LatencyResultConverter; the download, upload and
     * latency jobs receive it as their latency result item mapper.
     */
    val latencyResultItemMapper: EntityMapper
        get() {
            if (serviceLocator._latencyResultItemMapper == null) {
                serviceLocator._latencyResultItemMapper = LatencyResultConverter()
            }
            return serviceLocator._latencyResultItemMapper!!
        }

    val networkStateRepository: NetworkStateRepository
        get() = serviceLocator.networkStateRepository

    val networkValidator: NetworkValidator
        get() = serviceLocator.networkValidator

    val parentApplication: ParentApplication
        get() = serviceLocator.parentApplication

    /**
     * Fixed string passed as the version to CoreJob, DailyJob and ReflectionJob; changing it changes
     * what those jobs report.
     */
    val sdkVersion: String
        get() = "77.5.4"

    /**
     * A pass-through handed to the speed, latency, UDP, video, video test and traceroute jobs, so
     * they all write to the locator's single repository.
     */
    val sharedJobDataRepository: SharedJobDataRepository
        get() = serviceLocator.sharedJobDataRepository

    /**
     * Cached per locator and built with the crash reporter the locator holds at that moment;
     * shared by the download, upload and latency jobs.
     */
    val speedTestConfigMapper: SpeedTestConfigMapper
        get() {
            if (serviceLocator._speedTestConfigMapper == null) {
                serviceLocator._speedTestConfigMapper = SpeedTestConfigMapper(serviceLocator.crashReporter)
            }
            return serviceLocator._speedTestConfigMapper!!
        }

    val telephonyFactory: TelephonyFactory
        get() = serviceLocator.telephonyFactory

    /**
     * Builds the TestFactory once per locator and shares it among the download, upload, latency,
     * UDP and video jobs. While building it, this getter also fills the upload provider factory,
     * the network resource and the video resource getter factory on the locator if they are
     * absent, and those stay cached afterwards.
     */
    val testFactory: TestFactory
        get() {
            if (serviceLocator._testFactory == null) {
                // These locator values are read only when TestFactory is missing; after that the
                // getter returns the cached instance without touching them.
                val application = serviceLocator.application
                val permissionChecker = serviceLocator.permissionChecker
                // A fresh NetworkClientFactory that lives on only inside the cached TestFactory.
                val networkClientFactory = NetworkClientFactory()
                val hostResolver = serviceLocator.hostResolver
                val resourceGetterFactory = serviceLocator.resourceGetterFactory
                // The upload provider factory is only checked while TestFactory is missing, so
                // once TestFactory is cached this getter never fills it again.
                if (serviceLocator._uploadProviderFactory == null) {
                    // telephonyFactory.create() is called here for the upload provider and again
                    // below for TestFactory itself, so the two take their telephony managers from
                    // separate create() calls.
                    val telephonyManager = serviceLocator.telephonyFactory.create().telephonyManager
                    val providerApplication = serviceLocator.application
                    val providerPermissionChecker = serviceLocator.permissionChecker
                    val deviceSdk = serviceLocator.deviceSdk
                    serviceLocator._uploadProviderFactory = UploadProviderFactory(
                        providerApplication,
                        telephonyManager,
                        providerPermissionChecker,
                        deviceSdk
                    )
                }
                val uploadProviderFactory = serviceLocator._uploadProviderFactory!!
                // Built from the locator's resourceGetterFactory together with a NetworkResource
                // that is itself cached on the locator and created here if absent.
                if (serviceLocator._videoResourceGetterFactory == null) {
                    val networkResourceGetter = serviceLocator.resourceGetterFactory
                    if (serviceLocator._networkResource == null) {
                        serviceLocator._networkResource = NetworkResource()
                    }
                    val networkResource = serviceLocator._networkResource!!
                    serviceLocator._videoResourceGetterFactory =
                        VideoResourceGetterFactory(networkResourceGetter, networkResource)
                }
                val videoResourceGetterFactory = serviceLocator._videoResourceGetterFactory!!
                // The locator's resourceGetterFactory is read a second time and handed to
                // TestFactory in a separate parameter slot from the earlier read.
                val networkResourceGetter = serviceLocator.resourceGetterFactory
                val networkStateRepository = serviceLocator.networkStateRepository
                val telephonyManager = serviceLocator.telephonyFactory.create().telephonyManager
                // Positional arguments must line up with the TestFactory constructor; the two
                // telephony manager values and the two resource getter reads come from different
                // statements above.
                serviceLocator._testFactory = TestFactory(
                    application,
                    permissionChecker,
                    networkClientFactory,
                    hostResolver,
                    resourceGetterFactory,
                    uploadProviderFactory,
                    videoResourceGetterFactory,
                    networkResourceGetter,
                    networkStateRepository,
                    telephonyManager
                )
            }
            return serviceLocator._testFactory!!
        }

    /**
     * Builds a new SendResultsJob on each call, carrying the given type and result type list
     * unchanged. The JobResultsUploader behind it is cached on the locator and shared by every
     * send job. In this file, callers pass either SEND_RESULTS with an empty list or
     * SEND_DAILY_RESULTS with the single entry "daily".
     */
    fun createSendResultsJob(type: JobType, resultTypes: List<String>): SendResultsJob {
        // The getters read here may themselves build the job id factory on first use; that happens
        // before any uploader work.
        val sdkConfigRepository = serviceLocator.sdkConfigRepository
        val crashReporter = this.crashReporter
        val dateTimeRepository = this.dateTimeRepository
        val jobIdFactory = this.jobIdFactory
        // The whole uploader chain, including ReportBuilder and every mapper it takes, is only
        // built while the uploader is missing. Once the uploader is cached, later calls skip
        // straight to building the job, and an absent ReportBuilder is then never created by this
        // method.
        if (serviceLocator._jobResultsUploader == null) {
            val clientFactory = serviceLocator.clientFactory
            // jobResultRepository is read here for the uploader and read again further down for
            // the job itself.
            val uploaderJobResultRepository = serviceLocator.jobResultRepository
            val uploadStatsRepository = serviceLocator.uploadStatsRepository
            if (serviceLocator._uploadJobDataMapper == null) {
                // A JobResultGrouper serves as the uploader's job data mapper and is cached on the
                // locator separately from ReportBuilder.
                serviceLocator._uploadJobDataMapper = JobResultGrouper()
            }
            val uploadJobDataMapper = serviceLocator._uploadJobDataMapper!!
            // The thirteen mappers below are created only when ReportBuilder itself is
            // missing; each is still checked individually so instances created elsewhere are
            // reused.
            if (serviceLocator._sendJobResultDataMapper == null) {
                if (serviceLocator._genericSpeedResultUploadMapper == null) {
                    serviceLocator._genericSpeedResultUploadMapper = SpeedSummaryMapper()
                }
                val genericSpeedResultUploadMapper = serviceLocator._genericSpeedResultUploadMapper!!
                if (serviceLocator._downloadResultUploadMapper == null) {
                    serviceLocator._downloadResultUploadMapper = SpeedDownloadMapper()
                }
                val downloadResultUploadMapper = serviceLocator._downloadResultUploadMapper!!
                if (serviceLocator._uploadSpeedResultUploadMapper == null) {
                    serviceLocator._uploadSpeedResultUploadMapper = UploadResultMapper()
                }
                val uploadSpeedResultUploadMapper = serviceLocator._uploadSpeedResultUploadMapper!!
                if (serviceLocator._latencyResultUploadMapper == null) {
                    serviceLocator._latencyResultUploadMapper = HttpLatencyMapper()
                }
                val latencyResultUploadMapper = serviceLocator._latencyResultUploadMapper!!
                if (serviceLocator._videoResultUploadMapper == null) {
                    serviceLocator._videoResultUploadMapper = VideoResultMapper()
                }
                val videoResultUploadMapper = serviceLocator._videoResultUploadMapper!!
                if (serviceLocator._coreResultItemUploadMapper == null) {
                    serviceLocator._coreResultItemUploadMapper = TelemetryMapper()
                }
                val coreResultItemUploadMapper = serviceLocator._coreResultItemUploadMapper!!
                if (serviceLocator._dailyResultUploadMapper == null) {
                    serviceLocator._dailyResultUploadMapper = AppInfoMapper()
                }
                val dailyResultUploadMapper = serviceLocator._dailyResultUploadMapper!!
                if (serviceLocator._udpResultUploadMapper == null) {
                    serviceLocator._udpResultUploadMapper = UdpResultMapper()
                }
                val udpResultUploadMapper = serviceLocator._udpResultUploadMapper!!
                if (serviceLocator._publicIpResultUploadMapper == null) {
                    serviceLocator._publicIpResultUploadMapper = NetworkIpMapper()
                }
                val publicIpResultUploadMapper = serviceLocator._publicIpResultUploadMapper!!
                if (serviceLocator._deviceInstallationInfoMapper == null) {
                    serviceLocator._deviceInstallationInfoMapper = DeviceInfoMapper()
                }
                val deviceInstallationInfoMapper = serviceLocator._deviceInstallationInfoMapper!!
                // RepositoryHolder needs the device id hasher and Google Play repository,
                // so both are created first if absent; order within this block only matters for
                // those two.
                if (serviceLocator._deviceInstallationFactory == null) {
                    // Every input to RepositoryHolder is read from the locator at the moment it is
                    // first built and kept by the cached instance afterwards.
                    val deviceHardware = serviceLocator.deviceHardware
                    val installationTelephonyFactory = serviceLocator.telephonyFactory
                    val installationParentApplication = serviceLocator.parentApplication
                    val installationDateTimeRepository = serviceLocator.dateTimeRepository
                    val deviceIdGenerator = serviceLocator.deviceIdGenerator
                    val configRepository = serviceLocator.configRepository
                    val installationSdkConfigRepository = serviceLocator.sdkConfigRepository
                    val installationPermissionChecker = serviceLocator.permissionChecker
                    if (serviceLocator._googlePlayRepository == null) {
                        serviceLocator._googlePlayRepository = GooglePlayRepository(serviceLocator.application)
                    }
                    val googlePlayRepository = serviceLocator._googlePlayRepository!!
                    val installationLocationRepository = serviceLocator.locationRepository
                    // DigestProvider combines the locator's hmac signer and crash reporter and
                    // stays cached as the device id hasher, independent of whether
                    // RepositoryHolder is later rebuilt.
                    if (serviceLocator._deviceIdHasher == null) {
                        val hmacSigner = serviceLocator.hmacSigner
                        val hasherCrashReporter = serviceLocator.crashReporter
                        serviceLocator._deviceIdHasher = DigestProvider(hmacSigner, hasherCrashReporter)
                    }
                    val deviceIdHasher = serviceLocator._deviceIdHasher!!
                    val sdkBuildNumber = serviceLocator.sdkBuildNumber
                    // Twelve positional arguments, all taken from the locator or its caches; the
                    // telephony factory, parent application, date time and config repositories
                    // here are the locator's, not this factory's getters.
                    serviceLocator._deviceInstallationFactory = RepositoryHolder(
                        deviceHardware,
                        installationTelephonyFactory,
                        installationParentApplication,
                        installationDateTimeRepository,
                        deviceIdGenerator,
                        configRepository,
                        installationSdkConfigRepository,
                        installationPermissionChecker,
                        googlePlayRepository,
                        installationLocationRepository,
                        deviceIdHasher,
                        sdkBuildNumber
                    )
                }
                val deviceInstallationFactory = serviceLocator._deviceInstallationFactory!!
                if (serviceLocator._reflectionResultUploadMapper == null) {
                    serviceLocator._reflectionResultUploadMapper = RunInfoMapper()
                }
                val reflectionResultUploadMapper = serviceLocator._reflectionResultUploadMapper!!
                if (serviceLocator._tracerouteResultUploadMapper == null) {
                    serviceLocator._tracerouteResultUploadMapper = TracerouteResultMapper()
                }
                val tracerouteResultUploadMapper = serviceLocator._tracerouteResultUploadMapper!!
                // Argument order must match the ReportBuilder constructor; many
                // arguments share mapper types, so a swap may still compile.
                serviceLocator._sendJobResultDataMapper = ReportBuilder(
                    genericSpeedResultUploadMapper,
                    downloadResultUploadMapper,
                    uploadSpeedResultUploadMapper,
                    latencyResultUploadMapper,
                    videoResultUploadMapper,
                    coreResultItemUploadMapper,
                    dailyResultUploadMapper,
                    udpResultUploadMapper,
                    publicIpResultUploadMapper,
                    deviceInstallationInfoMapper,
                    deviceInstallationFactory,
                    reflectionResultUploadMapper,
                    tracerouteResultUploadMapper
                )
            }
            // At this point the report builder is set, either from an earlier call or from the
            // block just above.
            val sendJobResultDataMapper = serviceLocator._sendJobResultDataMapper!!
            // The locator's hmac signer goes to the uploader here; when the device id hasher was
            // missing, the same property was also read for DigestProvider above.
            val hmacSigner = serviceLocator.hmacSigner
            val measurementContext = serviceLocator.measurementContext
            // Seven arguments: client factory, result and stats repositories, the grouper, the
            // report builder, the hmac signer and the measurement context. The result is shared by
            // every SendResultsJob built on this locator.
            serviceLocator._jobResultsUploader = JobResultsUploader(
                clientFactory,
                uploaderJobResultRepository,
                uploadStatsRepository,
                uploadJobDataMapper,
                sendJobResultDataMapper,
                hmacSigner,
                measurementContext
            )
        }
        // From here on the uploader is set, whichever branch ran above.
        val jobResultsUploader: JobResultsUploader = serviceLocator._jobResultsUploader!!
        val gdprConsentRepository = serviceLocator.gdprConsentRepository
        val sdkProcessChecker = serviceLocator.sdkProcessChecker
        val jobResultRepository = serviceLocator.jobResultRepository
        val networkStateRepository = this.networkStateRepository
        // Positional order follows the SendResultsJob constructor, in which resultTypes comes
        // before type, the reverse of this method's own parameter order.
        return SendResultsJob(
            sdkConfigRepository,
            gdprConsentRepository,
            jobResultsUploader,
            crashReporter,
            dateTimeRepository,
            sdkProcessChecker,
            jobResultRepository,
            networkStateRepository,
            resultTypes,
            type,
            jobIdFactory
        )
    }

    /**
     * Returns a new Job on every call, while the helpers it needs are reused from the caches
     * described on each getter. Because dispatch is on type.ordinal, inserting or reordering
     * JobType constants changes which job each type gets. Ordinals 8 and 10 share one branch, and
     * any ordinal past 17 throws NoWhenBranchMatchedException.
     */
    fun createJobForType(type: JobType): Job {
        // Branches follow the declaration order of JobType.
        return when (type.ordinal) {
            // Reads ApplicationFlags instead of this factory's locator, so the
            // ConfigUpdater is cached on the global holder even when this factory was given a
            // different locator.
            0 -> {
                val configLocator = ApplicationFlags
                if (configLocator._configUpdater == null) {
                    val configRepository = configLocator.configRepository
                    val sdkConfigRepository = configLocator.sdkConfigRepository
                    val configScheduler = configLocator.configScheduler
                    val clientFactory = configLocator.clientFactory
                    val updaterCrashReporter = configLocator.crashReporter
                    val measurementContext = configLocator.measurementContext
                    // Only this branch builds ConfigUpdater, and all six of its inputs come from
                    // the global holder.
                    configLocator._configUpdater = ConfigUpdater(
                        configRepository,
                        sdkConfigRepository,
                        configScheduler,
                        clientFactory,
                        updaterCrashReporter,
                        measurementContext
                    )
                }
                val configUpdater = configLocator._configUpdater!!
                // dateTimeRepository and jobIdFactory still come from this factory's own locator,
                // so the job can combine objects from two different holders.
                val dateTimeRepository = this.dateTimeRepository
                val jobIdFactory = this.jobIdFactory
                ConfigUpdateJob(configUpdater, dateTimeRepository, jobIdFactory)
            }

            // Builds CoreJob, the job with the most inputs: 28 constructor arguments. Most device
            // status helpers are cached on the locator on first use, so later CoreJob instances
            // share them.
            1 -> {
                // deviceFeatures and deviceSdk both read the locator's deviceSdk property and fill
                // two separate CoreJob parameters.
                val deviceFeatures = this.deviceSdk
                val deviceSdk = serviceLocator.deviceSdk
                val parentApplication = this.parentApplication
                val networkStateRepository = this.networkStateRepository
                val systemStatusProvider = serviceLocator.systemStatusProvider
                val cellInfoUpdaterFactory = serviceLocator.cellInfoUpdaterFactory
                val telephonySubscriptions = serviceLocator.telephonySubscriptions
                val telephonyFactory = this.telephonyFactory
                val permissionSource = serviceLocator.permissionChecker
                // ContentResolverHolder is cached once with the application's content resolver and
                // the locator's DeviceSdk.
                if (serviceLocator._deviceSettings == null) {
                    val contentResolver = serviceLocator.application.contentResolver
                    val settingsDeviceSdk = serviceLocator.deviceSdk
                    serviceLocator._deviceSettings = ContentResolverHolder(contentResolver, settingsDeviceSdk)
                }
                val deviceSettings = serviceLocator._deviceSettings!!
                val version = this.sdkVersion
                val versionCode = this.versionCode
                val phoneStateListener = serviceLocator.phoneStateListener
                // The collector config is only built while the collector factory is missing; it
                // combines the config repository with the locator's NR state regex matcher, and
                // both objects stay cached.
                if (serviceLocator._fiveGFieldDataCollectorFactory == null) {
                    if (serviceLocator._fiveGExtractorFactory == null) {
                        val configRepository = serviceLocator.configRepository
                        val nrStateRegexMatcher = serviceLocator.nrStateRegexMatcher
                        serviceLocator._fiveGExtractorFactory = FiveGCollectorConfig(configRepository, nrStateRegexMatcher)
                    }
                    val fiveGExtractorFactory = serviceLocator._fiveGExtractorFactory!!
                    val collectorDeviceSdk = serviceLocator.deviceSdk
                    serviceLocator._fiveGFieldDataCollectorFactory =
                        FiveGDataCollectorFactory(fiveGExtractorFactory, collectorDeviceSdk)
                }
                val fiveGFieldDataCollectorFactory = serviceLocator._fiveGFieldDataCollectorFactory!!
                // The Wi-Fi status and the DHCP status are cached separately, although both are
                // built from the locator's wifiManager and permissionChecker.
                if (serviceLocator._wifiStatus == null) {
                    val wifiManager = serviceLocator.wifiManager
                    val permissionChecker = serviceLocator.permissionChecker
                    val wifiDeviceSdk = serviceLocator.deviceSdk
                    serviceLocator._wifiStatus = AndroidWifiStatus(wifiManager, permissionChecker, wifiDeviceSdk)
                }
                val wifiStatus = serviceLocator._wifiStatus!!
                if (serviceLocator._dhcpStatus == null) {
                    val wifiManager = serviceLocator.wifiManager
                    val permissionChecker = serviceLocator.permissionChecker
                    serviceLocator._dhcpStatus = AndroidDhcpStatus(wifiManager, permissionChecker)
                }
                val dhcpStatus = serviceLocator._dhcpStatus!!
                val dateTimeRepository = this.dateTimeRepository
                // Built from the locator's connectivity manager, permission checker and DeviceSdk,
                // then reused by every later CoreJob on this locator.
                if (serviceLocator._networkCapability == null) {
                    val connectivityManager = serviceLocator.connectivityManager
                    val permissionChecker = serviceLocator.permissionChecker
                    val capabilityDeviceSdk = serviceLocator.deviceSdk
                    serviceLocator._networkCapability =
                        AndroidNetworkCapability(connectivityManager, permissionChecker, capabilityDeviceSdk)
                }
                val networkCapability = serviceLocator._networkCapability!!
                // The battery status wraps the application object the locator held at first use.
                if (serviceLocator._batteryStatus == null) {
                    val application = serviceLocator.application
                    serviceLocator._batteryStatus = AndroidBatteryStatus(application)
                }
                val batteryStatus = serviceLocator._batteryStatus!!
                val locationRepository = serviceLocator.locationRepository
                // The Reflector is only created while the collector factory is missing, and it
                // stays cached on the locator on its own.
                if (serviceLocator._lteReflectionCollectorFactory == null) {
                    if (serviceLocator._reflector == null) {
                        serviceLocator._reflector = Reflector()
                    }
                    val reflector = serviceLocator._reflector!!
                    serviceLocator._lteReflectionCollectorFactory = LteReflectionCollectorFactory(reflector)
                }
                val lteReflectionCollectorFactory = serviceLocator._lteReflectionCollectorFactory!!
                if (serviceLocator._screenStatus == null) {
                    val powerManager = serviceLocator.powerManager
                    // The cast to a non-null KeyguardManager throws if the service lookup returns
                    // null. The manager is cached only when the screen status is being built.
                    if (serviceLocator._keyguardManager == null) {
                        serviceLocator._keyguardManager = serviceLocator.application.applicationContext
                            .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    }
                    val keyguardManager = serviceLocator._keyguardManager!!
                    val screenDeviceSdk = serviceLocator.deviceSdk
                    serviceLocator._screenStatus = AndroidScreenStatus(powerManager, keyguardManager, screenDeviceSdk)
                }
                val screenStatus = serviceLocator._screenStatus!!
                // The handler is built once per locator and cached even when no eUICC manager was
                // obtained, so it can hold a null manager for good. A manager already stored on
                // the locator is used whatever the support check would say.
                if (serviceLocator._euiccHandler == null) {
                    // The eUICC service is only looked up where the device supports it.
                    if (serviceLocator._euiccManager == null && serviceLocator.deviceSdk.hasEuiccSupport()) {
                        serviceLocator._euiccManager = serviceLocator.application.applicationContext
                            .getSystemService(Context.EUICC_SERVICE) as EuiccManager
                    }
                    val euiccManager = serviceLocator._euiccManager
                    // The handler takes its device API from DeviceApi.getInstance() rather than
                    // from the locator's deviceSdk.
                    val esimDeviceSdk = DeviceApi.getInstance()
                    serviceLocator._euiccHandler = EuiccHandler(euiccManager, esimDeviceSdk)
                }
                val euiccHandler = serviceLocator._euiccHandler!!
                val devicePublicIpRepository = this.devicePublicIpRepository
                val cellInfoRepository = serviceLocator.cellInfoRepository
                val jobIdFactory = this.jobIdFactory
                if (serviceLocator._dataUsageCollector == null) {
                    val dataUsageReader = serviceLocator.dataUsageReader
                    // A new DateTimeRepository is created for the collector instead of reading the
                    // locator's, and it lives on inside the cached collector.
                    val collectorDateTimeRepository = DateTimeRepository()
                    serviceLocator._dataUsageCollector = DataUsageCollector(dataUsageReader, collectorDateTimeRepository)
                }
                val dataUsageCollector = serviceLocator._dataUsageCollector!!
                // networkStateRepository fills two consecutive parameters. The positional order
                // must match the CoreJob constructor, and many neighbouring arguments share a
                // type, so a swap might still compile.
                CoreJob(
                    deviceFeatures,
                    deviceSdk,
                    parentApplication,
                    networkStateRepository,
                    networkStateRepository,
                    systemStatusProvider,
                    cellInfoUpdaterFactory,
                    telephonySubscriptions,
                    telephonyFactory,
                    permissionSource,
                    deviceSettings,
                    version,
                    versionCode,
                    phoneStateListener,
                    fiveGFieldDataCollectorFactory,
                    wifiStatus,
                    dhcpStatus,
                    dateTimeRepository,
                    networkCapability,
                    batteryStatus,
                    locationRepository,
                    lteReflectionCollectorFactory,
                    screenStatus,
                    euiccHandler,
                    devicePublicIpRepository,
                    cellInfoRepository,
                    dataUsageCollector,
                    jobIdFactory
                )
            }

            // Needs no cached helpers of its own. DailyJob takes versionCode before version,
            // whereas ReflectionJob takes version first, so the two cannot be filled the same way.
            2 -> {
                val parentApplication = this.parentApplication
                val deviceSdk = this.deviceSdk
                val dateTimeRepository = this.dateTimeRepository
                val jobIdFactory = this.jobIdFactory
                val version = this.sdkVersion
                val versionCode = this.versionCode
                val telephonyFactory = this.telephonyFactory
                val permissionSource = serviceLocator.permissionChecker
                DailyJob(
                    parentApplication,
                    deviceSdk,
                    versionCode,
                    version,
                    dateTimeRepository,
                    telephonyFactory,
                    permissionSource,
                    jobIdFactory
                )
            }

            // Only the download branch builds and passes a SpeedMeasurementResultMapper. The
            // upload and latency branches take the other speed inputs without it but add
            // dateTimeRepository and crashReporter, which this job does not receive.
            3 -> {
                val context = this.context
                val testFactory = this.testFactory
                val telephonyFactory = this.telephonyFactory
                val networkStateRepository = this.networkStateRepository
                val jobIdFactory = this.jobIdFactory
                val speedTestConfigMapper = this.speedTestConfigMapper
                val latencyResultItemMapper = this.latencyResultItemMapper
                val sharedJobDataRepository = this.sharedJobDataRepository
                // Cached per locator and built with the locator's dateTimeRepository.
                if (serviceLocator._speedMeasurementResultMapper == null) {
                    val mapperDateTimeRepository = serviceLocator.dateTimeRepository
                    serviceLocator._speedMeasurementResultMapper = SpeedMeasurementResultMapper(mapperDateTimeRepository)
                }
                val speedMeasurementResultMapper = serviceLocator._speedMeasurementResultMapper!!
                val networkTypeTrackerFactory = this.networkTypeTrackerFactory
                DownloadSpeedJob(
                    context,
                    testFactory,
                    speedTestConfigMapper,
                    latencyResultItemMapper,
                    speedMeasurementResultMapper,
                    sharedJobDataRepository,
                    telephonyFactory,
                    networkStateRepository,
                    networkTypeTrackerFactory,
                    jobIdFactory
                )
            }

            // Takes the same inputs as the latency branch in a different positional order: here
            // telephonyFactory and networkStateRepository follow sharedJobDataRepository.
            4 -> {
                val context = this.context
                val testFactory = this.testFactory
                val telephonyFactory = this.telephonyFactory
                val networkStateRepository = this.networkStateRepository
                val dateTimeRepository = this.dateTimeRepository
                val jobIdFactory = this.jobIdFactory
                val speedTestConfigMapper = this.speedTestConfigMapper
                val latencyResultItemMapper = this.latencyResultItemMapper
                val sharedJobDataRepository = this.sharedJobDataRepository
                val networkTypeTrackerFactory = this.networkTypeTrackerFactory
                val crashReporter = this.crashReporter
                UploadSpeedJob(
                    context,
                    testFactory,
                    speedTestConfigMapper,
                    latencyResultItemMapper,
                    sharedJobDataRepository,
                    telephonyFactory,
                    networkStateRepository,
                    dateTimeRepository,
                    networkTypeTrackerFactory,
                    crashReporter,
                    jobIdFactory
                )
            }

            // LatencyJob takes networkStateRepository and telephonyFactory straight after
            // testFactory, so arguments cannot simply be copied from the upload branch.
            5 -> {
                val context = this.context
                val testFactory = this.testFactory
                val networkStateRepository = this.networkStateRepository
                val telephonyFactory = this.telephonyFactory
                val speedTestConfigMapper = this.speedTestConfigMapper
                val latencyResultItemMapper = this.latencyResultItemMapper
                val dateTimeRepository = this.dateTimeRepository
                val jobIdFactory = this.jobIdFactory
                val sharedJobDataRepository = this.sharedJobDataRepository
                val crashReporter = this.crashReporter
                val networkTypeTrackerFactory = this.networkTypeTrackerFactory
                LatencyJob(
                    context,
                    testFactory,
                    networkStateRepository,
                    telephonyFactory,
                    speedTestConfigMapper,
                    latencyResultItemMapper,
                    sharedJobDataRepository,
                    dateTimeRepository,
                    networkTypeTrackerFactory,
                    crashReporter,
                    jobIdFactory
                )
            }

            // Delegates with an empty result type list and a fixed JobType.SEND_RESULTS rather
            // than the type argument.
            6 -> createSendResultsJob(JobType.SEND_RESULTS, emptyList())

            7 -> {
                // A one-entry list that is passed through unchanged to the SendResultsJob it
                // builds.
                val resultTypes = listOf("daily")
                createSendResultsJob(JobType.SEND_DAILY_RESULTS, resultTypes)
            }

            // Both ordinals build a ConnectivityJob with true as its second argument, named after
            // the type, so the two types yield differently named jobs. Ordinal 9 differs only by
            // passing false.
            8, 10 -> {
                val name = type.name
                val jobIdFactory = this.jobIdFactory
                val networkStateRepository = this.networkStateRepository
                val networkValidator = this.networkValidator
                ConnectivityJob(name, true, networkStateRepository, networkValidator, jobIdFactory)
            }

            9 -> {
                val name = type.name
                val jobIdFactory = this.jobIdFactory
                val networkStateRepository = this.networkStateRepository
                val networkValidator = this.networkValidator
                ConnectivityJob(name, false, networkStateRepository, networkValidator, jobIdFactory)
            }

            // Builds a fresh UdpJob; resourceGetterFactory comes straight from the locator rather
            // than through a getter on this factory.
            11 -> {
                val context = this.context
                val testFactory = this.testFactory
                val dateTimeRepository = this.dateTimeRepository
                val jobIdFactory = this.jobIdFactory
                val telephonyFactory = this.telephonyFactory
                val resourceGetterFactory = serviceLocator.resourceGetterFactory
                val sharedJobDataRepository = this.sharedJobDataRepository
                val crashReporter = this.crashReporter
                UdpJob(
                    context,
                    testFactory,
                    dateTimeRepository,
                    resourceGetterFactory,
                    telephonyFactory,
                    crashReporter,
                    sharedJobDataRepository,
                    jobIdFactory
                )
            }

            12 -> {
                val testFactory = this.testFactory
                // The video measurement result mapper is cached per locator and created only here.
                if (serviceLocator._videoMeasurementResultMapper == null) {
                    serviceLocator._videoMeasurementResultMapper = VideoMeasurementResultMapper()
                }
                val videoMeasurementResultMapper = serviceLocator._videoMeasurementResultMapper!!
                val dateTimeRepository = this.dateTimeRepository
                val sharedJobDataRepository = this.sharedJobDataRepository
                val crashReporter = this.crashReporter
                val jobIdFactory = this.jobIdFactory
                VideoJob(
                    testFactory,
                    videoMeasurementResultMapper,
                    dateTimeRepository,
                    sharedJobDataRepository,
                    crashReporter,
                    jobIdFactory
                )
            }

            // Every cache in this branch lives on the global ApplicationFlags holder, while
            // sharedJobDataRepository, jobIdFactory and crashReporter come from this factory's
            // locator.
            13 -> {
                val fetcherLocator = ApplicationFlags
                if (fetcherLocator._videoResourceFetcher == null) {
                    // VideoUrlProvider is only created while the resource fetcher itself is
                    // missing, and stays cached on the holder afterwards.
                    if (fetcherLocator._youTubeUrlResourceFetcher == null) {
                        fetcherLocator._youTubeUrlResourceFetcher = VideoUrlProvider()
                    }
                    val youTubeUrlResourceFetcher = fetcherLocator._youTubeUrlResourceFetcher!!
                    val fetcherCrashReporter = fetcherLocator.crashReporter
                    fetcherLocator._videoResourceFetcher =
                        VideoResourceFetcher(youTubeUrlResourceFetcher, fetcherCrashReporter)
                }
                val videoResourceFetcher = fetcherLocator._videoResourceFetcher!!
                val sharedJobDataRepository = this.sharedJobDataRepository
                val processorLocator = ApplicationFlags
                // The processor is cached on the holder and the same instance is handed to both
                // VideoTestJob and HeadlessVideoPlayer.
                if (processorLocator._videoTestResultProcessor == null) {
                    processorLocator._videoTestResultProcessor = VideoTestResultProcessor()
                }
                val videoTestResultProcessor = processorLocator._videoTestResultProcessor!!
                val jobIdFactory = this.jobIdFactory
                val playerLocator = ApplicationFlags
                // The player, its source factory and its IP host detector are built once on the
                // holder and then shared by every VideoTestJob.
                if (playerLocator._headlessVideoPlayer == null) {
                    if (playerLocator._videoPlayerSourceFactory == null) {
                        val application = playerLocator.application
                        val playerDateTimeRepository = playerLocator.dateTimeRepository
                        // A fresh EventRecorder, kept only through the cached
                        // VideoPlayerFactory.
                        val eventRecorder = EventRecorder()
                        val mediaSourceProvider = playerLocator.mediaSourceProvider
                        // The IP host detector is only checked while the source factory is being
                        // built.
                        if (playerLocator._ipHostDetector == null) {
                            playerLocator._ipHostDetector = AndroidIpHostDetector()
                        }
                        val ipHostDetector = playerLocator._ipHostDetector!!
                        val executor = playerLocator.executor
                        playerLocator._videoPlayerSourceFactory = VideoPlayerFactory(
                            application,
                            playerDateTimeRepository,
                            eventRecorder,
                            mediaSourceProvider,
                            ipHostDetector,
                            executor
                        )
                    }
                    val videoPlayerSourceFactory = playerLocator._videoPlayerSourceFactory!!
                    // The processor was already filled on the same holder just above, so on this
                    // path the check finds it set and the player reuses that instance.
                    if (playerLocator._videoTestResultProcessor == null) {
                        playerLocator._videoTestResultProcessor = VideoTestResultProcessor()
                    }
                    val playerResultProcessor = playerLocator._videoTestResultProcessor!!
                    playerLocator._headlessVideoPlayer = HeadlessVideoPlayer(videoPlayerSourceFactory, playerResultProcessor)
                }
                val headlessVideoPlayer = playerLocator._headlessVideoPlayer!!
                val crashReporter = this.crashReporter
                VideoTestJob(
                    videoResourceFetcher,
                    sharedJobDataRepository,
                    videoTestResultProcessor,
                    headlessVideoPlayer,
                    crashReporter,
                    jobIdFactory
                )
            }

            // Uses the cached public IP repository, so it shares that instance with CoreJob and
            // NetworkChangeJob built on the same locator.
            14 -> {
                val devicePublicIpRepository = this.devicePublicIpRepository
                val dateTimeRepository = this.dateTimeRepository
                val networkStateRepository = this.networkStateRepository
                val jobIdFactory = this.jobIdFactory
                PublicIpJob(devicePublicIpRepository, dateTimeRepository, networkStateRepository, jobIdFactory)
            }

            // ReflectionJob takes version before parentApplication and versionCode after it; the
            // positional order differs from DailyJob.
            15 -> {
                val context = this.context
                val dateTimeRepository = this.dateTimeRepository
                val deviceSdk = this.deviceSdk
                val versionCode = this.versionCode
                val version = this.sdkVersion
                val parentApplication = this.parentApplication
                val jobIdFactory = this.jobIdFactory
                ReflectionJob(
                    context,
                    dateTimeRepository,
                    deviceSdk,
                    version,
                    parentApplication,
                    versionCode,
                    jobIdFactory
                )
            }

            // Traceroute and NetworkClientFactory are created anew for every TracerouteJob, unlike
            // the NetworkClientFactory kept inside the cached TestFactory.
            16 -> {
                val context = this.context
                val dateTimeRepository = this.dateTimeRepository
                val traceroute = Traceroute()
                val networkClientFactory = NetworkClientFactory()
                val hostResolver = serviceLocator.hostResolver
                val resourceGetterFactory = serviceLocator.resourceGetterFactory
                val telephonyFactory = this.telephonyFactory
                val sharedJobDataRepository = this.sharedJobDataRepository
                val crashReporter = this.crashReporter
                val jobIdFactory = this.jobIdFactory
                TracerouteJob(
                    context,
                    dateTimeRepository,
                    traceroute,
                    networkClientFactory,
                    hostResolver,
                    resourceGetterFactory,
                    telephonyFactory,
                    sharedJobDataRepository,
                    crashReporter,
                    jobIdFactory
                )
            }

            // Builds a NetworkChangeJob from the network validator, the network state repository
            // and the cached public IP repository, together with this factory's date time
            // repository and job id factory.
            17 -> {
                val dateTimeRepository = this.dateTimeRepository
                val networkValidator = this.networkValidator
                val networkStateRepository = this.networkStateRepository
                val devicePublicIpRepository = this.devicePublicIpRepository
                val jobIdFactory = this.jobIdFactory
                NetworkChangeJob(
                    dateTimeRepository,
                    networkValidator,
                    networkStateRepository,
                    devicePublicIpRepository,
                    jobIdFactory
                )
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Returns null when JobType.fromName gives null, and in that case builds no job and no
     * dependency. Otherwise it defers to createJobForType, which still throws for an ordinal with
     * no branch.
     */
    fun createJobByName(jobName: String): Job? = JobType.fromName(jobName)?.let { createJobForType(it) }

}
