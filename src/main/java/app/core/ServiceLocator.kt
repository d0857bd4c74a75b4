/*
 * Builds the SDK's parts lazily by name and caches one of each in a map, so every lookup after the
 * first returns the same instance until a different application is attached. Each part's build
 * calls the lookups it depends on, so asking for one part, such as taskScheduler, pulls in its
 * whole chain: the data source chosen by process, the key-value store, config, triggers, the task
 * repository and the scheduler. The public properties and the underscore slots give JobFactory its
 * view of the same cached parts. attach must come first; a new application empties the cache and
 * the slots and resets the start-up state.
 */
package app.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import app.common.crash.CrashReporter
import app.data.db.DataSource
import app.db.sqlite.ContentProviderDataSource
import app.db.sqlite.SdkDatabaseHelper
import app.db.sqlite.SqliteDao
import app.mapping.ReceiverTypeRowMapper
import app.mapping.ReceiverTypeMapper
import app.net.probe.NetworkEventStabiliser
import app.receiver.ReceiverRegistrar
import app.scheduling.AppLifecycleListener
import app.scheduling.CommandBundleFactory
import app.sdk.core.BackConfigRepository
import app.sdk.core.AppVisibilityRepository
import app.sdk.core.BroadcastReceiverRegistryImpl
import app.sdk.core.CellularConnectionListener
import app.sdk.core.ConnectivityNetworkState
import app.sdk.core.DeviceEventObserver
import app.sdk.core.DeviceIdGenerator
import app.sdk.core.DatabaseKeyValueStore
import app.sdk.core.GdprConsentStore
import app.measurement.model.LocationConfig
import app.sdk.core.LocationChangeHandler
import app.sdk.core.LocationListenerHandler
import app.sdk.core.LocationManagerRepository
import app.sdk.core.LocationManagerSettingsRepository
import app.sdk.core.domain.location.LocationValidator
import app.sdk.core.LocationSettingsObserver
import app.sdk.core.PhoneCallState
import app.sdk.core.WifiConnectionListener
import app.sdk.core.db.uri.UriProvider
import app.sdk.core.domain.network.NetworkCallbackMonitor
import app.sdk.core.domain.receiver.ReceiverFactory
import app.sdk.core.measurement.db.table.BroadcastReceiverTable
import app.sdk.core.measurement.db.table.KeyValueTable
import app.sdk.crash.CrashReporterImpl
import app.secrets.SdkProcessChecker
import app.secrets.SecretsInitialiser
import app.service.keyvalue.KeyValueStore
import app.storage.ConfigRepository
import app.storage.DateTimeRepository
import app.storage.GdprConsentRepository
import app.storage.LocationRepository
import app.storage.NetworkStateRepository
import app.storage.ReceiverTypeRepository
import app.storage.ReceiverTypeTableRepository
import app.storage.SdkConfig
import app.trigger.TriggerFactory
import android.app.AlarmManager
import app.job.JobResultProcessor
import app.jobs.JobFactory
import app.measure.callback.Job
import app.mapping.LollipopBundleTaskConverter
import app.mapping.TaskRowMapper
import app.mapping.TaskStatsRowMapper
import app.result.json.JobCreator
import app.schedule.ScheduleConfigMapper
import app.schedule.ScheduleMechanisms
import app.scheduling.AlarmTaskScheduler
import app.scheduling.TaskAlarmScheduler
import app.sdk.core.DataUsageRecorder
import app.sdk.core.NetworkTrafficRepository
import app.sdk.core.SentResultsStore
import app.sdk.core.TaskHistoryStore
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.sdk.core.measurement.db.table.TaskStatsTable
import app.stats.TaskDataUsageConfig
import app.storage.CompletedTasksRepository
import app.storage.TaskRepository
import app.storage.TaskTableRepository
import app.storage.TaskUsageRecorder
import app.task.factory.TaskFactory
import app.task.scheduler.CrossTaskDelayChecker
import app.task.scheduler.ExecutionChecker
import app.task.scheduler.TaskConfigScheduler
import app.task.scheduler.TaskConfigUpdater
import app.task.scheduler.DeviceStateSource
import app.task.scheduler.TaskExecutor
import app.task.scheduler.TaskDispatcher
import cellular.task.check.JobClassChecker
import e.c.b.e.trigger.TriggerChecker
import e.c.b.e.trigger.TriggerRegistry
import e.c.b.e.crash.CrashReporterHolder
import e.c.b.e.crypto.AesCryptor
import e.c.b.e.crypto.Base64Encoder
import e.c.b.e.crypto.EncryptedDataValidator
import e.c.b.e.crypto.MasterKeyDecoder
import e.c.b.e.trigger.TriggerMonitor
import e.c.b.e.trigger.TriggerRegistrySource
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import video.config.store.ConfigParser
import video.config.store.VideoConfigItemMapper
import android.app.KeyguardManager
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.telephony.euicc.EuiccManager
import app.data.usage.DataUsageReader
import app.data.usage.TrafficStatsDataUsageReader
import app.client.core.net.http.debug.DebugInterceptor
import app.euicc.EuiccHandler
import app.mapping.JobResultRowMapper
import app.measure.callback.JobIdFactory
import app.measurement.mapper.EntityMapper
import app.net.http.HttpClientFactory
import app.net.probe.ClientFactory
import app.net.probe.HmacSigner
import app.net.probe.MeasurementContext
import app.net.probe.TrafficTagger
import app.result.json.AppStateJsonMapper
import app.result.json.JobResultGrouper
import app.result.json.LatencySummaryJsonMapper
import app.result.json.NetworkIpsJsonMapper
import app.result.json.ReflectionResultJsonMapper
import app.result.json.SpeedDownloadResultJsonMapper
import app.result.json.TelemetrySnapshotJsonMapper
import app.result.json.TracerouteResultJsonMapper
import app.result.json.UdpResultJsonMapper
import app.result.json.UploadResultJsonMapper
import app.result.json.VideoResultJsonMapper
import app.sdk.core.GooglePlayRepository
import app.sdk.core.SharedJobDataStore
import app.sdk.core.common.executor.DirectExecutor
import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import app.sdk.core.data.permission.ContextPermissionSource
import app.sdk.core.data.telephony.CellInfoUpdaterFactory
import app.sdk.core.data.telephony.CellsInfoRepository
import app.sdk.core.data.telephony.ExecutorFactory
import app.sdk.core.data.telephony.NetworkGenerationChecker
import app.sdk.core.data.telephony.SdkListener
import app.sdk.core.data.telephony.SubscriptionSlots
import app.sdk.core.data.telephony.SubscriptionTelephonyFactory
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.domain.permission.PermissionSource
import app.sdk.core.domain.subscription.TelephonySubscriptions
import app.sdk.core.measurement.db.table.JobResultsTable
import app.storage.JobResultRepository
import app.storage.JobResultTableRepository
import app.storage.SharedJobDataRepository
import e.c.b.d.fiveg.FiveGCollectorConfig
import e.c.b.d.fiveg.FiveGDataCollectorFactory
import e.c.b.d.network.NetworkTypeTrackerFactory
import e.c.b.e.crypto.DigestProvider
import e.c.b.e.video.VideoTestResultProcessor
import java.util.concurrent.FutureTask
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
import sdk.mobile.core.data.reflection.LteReflectionCollectorFactory
import sdk.mobile.core.data.reflection.Reflector
import sdk.mobile.core.data.repository.DevicePublicIpRepository
import sdk.mobile.core.data.usage.collector.DataUsageCollector
import sdk.mobile.core.domain.network.NetworkValidator
import sdk.mobile.core.domain.upload.JobResultsUploader
import sdk.mobile.core.platform.device.status.AndroidBatteryStatus
import sdk.mobile.core.platform.device.status.AndroidDhcpStatus
import sdk.mobile.core.platform.device.status.AndroidScreenStatus
import sdk.mobile.core.platform.device.status.AndroidSystemStatus
import sdk.mobile.core.platform.device.status.AndroidWifiStatus
import sdk.mobile.core.platform.device.status.network.AndroidNetworkCapability
import sdk.mobile.core.platform.ip.DeviceIpResolver
import app.mapping.SpeedTestConfigMapper
import app.net.probe.HostResolver
import e.app.sdk.data.handler.HandlerFactory
import e.c.b.d.video.VideoPlayerFactory
import e.c.b.d.video.VideoUrlProvider
import e.c.b.e.video.HeadlessVideoPlayer
import e.c.b.e.video.VideoResourceFetcher
import e.c.b.e.video.SdkVideoPlayer
import app.task.scheduler.TaskScheduler
import sdk.mobile.core.data.host.AndroidIpHostDetector
import sdk.mobile.core.data.speed.SpeedMeasurementResultMapper
import sdk.mobile.core.data.test.TestFactory
import sdk.mobile.core.domain.ConfigUpdater
import sdk.mobile.core.platform.device.test.upload.UploadProviderFactory
import sdk.mobile.core.platform.device.util.NetworkClientFactory
import sdk.mobile.core.platform.device.video.VideoMeasurementResultMapper
import sdk.mobile.core.platform.device.video.VideoResourceGetterFactory
import sdk.mobile.core.platform.ip.NetworkResource

/**
 * Builds the SDK's parts on first use and keeps one of each for the attached application. Nothing
 * is built before [attach].
 */
open class ServiceLocator {
    /**
     * The application every part is built for; null until attach, and compared by identity there,
     * so only a different instance resets anything.
     */
    private var attached: Application? = null
    /**
     * Built parts keyed by name; a name must always be used with one type, because part() casts
     * whatever it finds without a check.
     */
    private val parts = HashMap<String, Any>()

    /**
     * Start-up flag shared across threads; attach sets it back to false for each new application.
     */
    val started = AtomicBoolean(false)

    /**
     * Cleared on each new application, so whoever sets it has to set it again after attach.
     */
    var crashCatcher: CrashReporterHolder? = null

    /**
     * A process has one application, so attaching it again changes nothing. A different one (a new
     * test's) gets a fresh set of parts, the cached `_` slots included, and a fresh start-up.
     */
    @Synchronized
    fun attach(application: Application) {
        // Identity check: attaching the same Application object again skips the whole reset and
        // keeps every cached part.
        if (attached !== application) {
            attached = application
            // Takes the map's lock while holding the locator's, so a build already running on
            // another thread finishes and stores its part before the cache is emptied.
            synchronized(parts) { parts.clear() }
            // Reflection over the public fields of the runtime class, inherited ones included:
            // each one whose name starts with an underscore is set to null, which is how the
            // JobFactory slots below are emptied. A new slot needs to be a public field with that
            // prefix, or it keeps the previous application's object.
            javaClass.fields.filter { it.name.startsWith("_") }.forEach { it.set(this, null) }
            started.set(false)
            crashCatcher = null
            // Runs last, when the cache, the slots and the flags already belong to the new
            // application.
            onNewApplication()
        }
    }

    /** Drops what a subclass keeps for the previous application. */
    protected open fun onNewApplication() {}

    /**
     * Every part that needs a context comes through here, so any lookup before attach throws
     * IllegalStateException instead of building something.
     */
    fun applicationContext(): Context =
        attached ?: throw IllegalStateException("ServiceLocator used before attach()")

    /**
     * The build runs inside the map's lock, so two threads never build the same name twice, and
     * because the monitor is reentrant a build may look up the other parts it needs. Nothing is
     * stored until the build returns: a build that throws leaves the name empty and the next call
     * tries again, and a build that asks for its own name recurses without end. T is non-null, so
     * a stored part is never replaced by a rebuild.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> part(name: String, build: () -> T): T =
        synchronized(parts) { parts[name] as T? ?: build().also { parts[name] = it } }

    /**
     * The reporter is handed the secrets initialiser and wires itself into it; the initialiser
     * never builds a reporter, so neither build recurses into the other.
     */
    open fun crashReporter(): CrashReporter =
        part("crashReporter") { CrashReporterImpl(applicationContext(), secretsInitialiser()) }

    /**
     * One encoder serves the master key decoder, the cryptor and the validator, and the validator
     * gets the same cryptor instance as the initialiser.
     */
    fun secretsInitialiser(): SecretsInitialiser = part("secretsInitialiser") {
        val encoder = Base64Encoder()
        val cryptor = AesCryptor(encoder, MasterKeyDecoder(encoder))
        SecretsInitialiser(cryptor, EncryptedDataValidator(encoder, cryptor))
    }

    /**
     * Stored through getKeyValueStore, so where the secrets live follows the process choice made
     * in dataSource.
     */
    fun secretsStore(): SdkConfig = part("secretsStore") { SdkConfig(getKeyValueStore(), secretsInitialiser()) }

    /**
     * Returns the pool cached under the name executor, the same instance executionManager and the
     * executor property give back.
     */
    fun executor(): Executor = pool()

    fun bundleFactory(): CommandBundleFactory = part("bundleFactory") { CommandBundleFactory() }

    fun lifecycleListener(): AppLifecycleListener = part("lifecycleListener") { AppLifecycleListener(applicationContext()) }

    /**
     * Gets the shared idProvider part, the very instance deviceIdGenerator returns, so start()
     * fills the id every other part reads.
     */
    fun dataInitialiser(): DataInitialiser = part("dataInitialiser") { DataInitialiser(idProvider()) }

    /**
     * Wires the SDK process before its triggers are registered: the triggers' data sources exist
     * and the enabled flag is read again from storage.
     */
    fun setUp() {
        // Called only so the trigger factory, with its listeners, observers and location handlers,
        // is built and cached now; the returned value is dropped.
        triggerFactory()
        configRepository().refreshSdkEnabled()
    }

    /**
     * Registers the receiver each trigger type needs, feeding the data sources the triggers read.
     * No receiver listens for the SDK as a whole, so there are no common receivers.
     */
    fun receiverRegistrar(): ReceiverRegistrar = part("receiverRegistrar") {
        // The listeners and observers passed to ReceiverFactory are the same cached instances
        // triggerFactory gets, so what a receiver feeds them is what the triggers read; the empty
        // list is the set of common receivers.
        ReceiverRegistrar(
            applicationContext(),
            ReceiverFactory(
                wifiListener(), cellularListener(), powerObserver(), shutdownObserver(), batteryObserver(),
                screenObserver(), phoneCallState()
            ),
            receiverTypeRepository(), BroadcastReceiverRegistryImpl(), ReceiverTypeMapper(), emptyList()
        )
    }

    /**
     * Building the pool first builds the crash reporter, and with it the secrets initialiser.
     */
    private fun pool(): ThreadPoolExecutor = part("executor") { ReportingExecutor(crashReporter()) }

    /**
     * Declared nullable, yet it always returns the non-null pool.
     */
    fun executionManager(): Executor? = executor()

    /**
     * Not cached: each call asks ContextCompat for the main-thread executor of the attached
     * context.
     */
    fun mainThreadExecutor(): Executor = ContextCompat.getMainExecutor(applicationContext())

    /**
     * Built once per attach from the attached context and its ActivityManager.
     */
    fun processChecker(): SdkProcessChecker = part("processChecker") {
        val context = applicationContext()
        SdkProcessChecker(context, context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
    }

    fun dateTimeRepository(): DateTimeRepository = part("dateTimeRepository") { DateTimeRepository() }

    /**
     * One logger under a fixed tag, shared by telemetry and, through telemetry, by the start-up
     * tracker.
     */
    fun getLogger(): Logger = part("logger") { Logger("RaltaTiaSdk") }

    fun telemetry(): Telemetry = part("telemetry") { Telemetry(getLogger()) }

    /**
     * Shares the telemetry and date-time parts with the rest of the locator instead of making its
     * own.
     */
    fun startupTracker(): StartupTracker = part("startupTracker") { StartupTracker(telemetry(), dateTimeRepository()) }

    /**
     * The SDK runs in a process named after the package plus a suffix: for package com.example the
     * SDK process is com.example:raltatia_sdk, and every other process, the main one included,
     * gives false.
     */
    private fun isSdkProcess(): Boolean =
        processChecker().getCurrentProcessName() == applicationContext().packageName + ":raltatia_sdk"

    /**
     * Built in every process that asks; taskScheduler hands it to JobClassChecker.
     */
    fun databaseHelper(): SQLiteOpenHelper = part("databaseHelper") { SdkDatabaseHelper(applicationContext()) }

    /**
     * The SDK process owns the database; the other processes reach it through SdkDataProvider,
     * which runs in the SDK process.
     */
    fun dataSource(): DataSource = part("dataSource") {
        // Decided at the first lookup and then cached, so the choice holds for every part built on
        // this data source until a new attach.
        if (isSdkProcess()) {
            // SqliteDao gets the locator itself rather than single parts.
            SqliteDao(this)
        } else {
            val context = applicationContext()
            // Builds its own DeviceSdk instead of the shared deviceSdk part, and building it also
            // builds the crash reporter.
            ContentProviderDataSource(context.contentResolver, UriProvider(context), DeviceSdk(), crashReporter())
        }
    }

    // JobFactory's view of the locator: the parts it reads as properties, built from the members
    // above where there is one, and the slots (_x) where it keeps what it builds itself.

    val application: Application
        get() = applicationContext() as Application

    /**
     * Each of these properties calls the matching member on every read, so a property and its
     * member always return the same cached instance.
     */
    val crashReporter: CrashReporter
        get() = crashReporter()

    val dateTimeRepository: DateTimeRepository
        get() = dateTimeRepository()

    val executor: Executor
        get() = executor()

    val configRepository: ConfigRepository
        get() = configRepository()

    val localStorage: KeyValueStore
        get() = getKeyValueStore()

    val sdkConfigRepository: SdkConfig
        get() = secretsStore()

    val gdprConsentRepository: GdprConsentRepository
        get() = privacy()

    val sdkProcessChecker: SdkProcessChecker
        get() = processChecker()

    val deviceIdGenerator: DeviceIdGenerator
        get() = idProvider()

    val networkStateRepository: NetworkStateRepository
        get() = networkStateRepository()

    val locationRepository: LocationRepository
        get() = locationRepository()

    /**
     * Shared by permissionChecker, deviceHardware, the telephony parts and others below;
     * dataSource, networkStateRepository and alarmScheduler make DeviceSdk instances of their own.
     */
    val deviceSdk: DeviceSdk
        get() = part("deviceSdk") { DeviceSdk() }

    val parentApplication: ParentApplication
        get() = part("parentApplication") { ParentApplication(applicationContext()) }

    val permissionChecker: PermissionSource
        get() = part("permissionChecker") { ContextPermissionSource(applicationContext(), deviceSdk) }

    /**
     * Built from the shared deviceSdk and permissionChecker, so either one missing is built first.
     */
    val deviceHardware: DeviceContext
        get() = part("deviceHardware") { DeviceContext(deviceSdk, permissionChecker) }

    /** The SDK database's schema version (SdkDatabaseHelper's), reported as DB_VRS_CODE. */
    val versionCode: Int
        get() = 1

    /** The data collector's build number, reported as SDK_GENERATION. */
    val sdkBuildNumber: Int
        get() = 3076000

    /**
     * Looked up again on each read, not cached; it asks the attached context's application
     * context, as networkStateRepository does.
     */
    val wifiManager: WifiManager
        get() = applicationContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Looked up on each read; networkValidator keeps the instance it got at its first build.
     */
    val connectivityManager: ConnectivityManager
        get() = applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Looked up again on each read, not cached.
     */
    val powerManager: PowerManager
        get() = applicationContext().getSystemService(Context.POWER_SERVICE) as PowerManager

    val hmacSigner: HmacSigner
        get() = part("hmacSigner") { HmacSigner(crashReporter()) }

    /**
     * The interceptor shown here only logs at debug level and hands input streams back unchanged;
     * the factory is built once per attach with one interceptor.
     */
    val clientFactory: ClientFactory
        get() = part("clientFactory") { HttpClientFactory(TrafficTagger(deviceSdk), DebugInterceptor(), crashReporter()) }

    /** Results are kept as JSON by the mapper of their job type; a type without one is not kept. */
    val jobResultRepository: JobResultRepository
        get() = part("jobResultRepository") {
            // One mapper instance serves both VIDEO and NEW_VIDEO, so the map has eleven names but
            // ten mappers.
            val videoMapper = VideoResultJsonMapper()
            val jsonMappers = mapOf(
                "CORE" to TelemetrySnapshotJsonMapper(), "PUBLIC_IP" to NetworkIpsJsonMapper(), "DAILY" to AppStateJsonMapper(),
                "UDP" to UdpResultJsonMapper(), "UPLOAD_SPEED" to UploadResultJsonMapper(),
                "DOWNLOAD_SPEED" to SpeedDownloadResultJsonMapper(), "LATENCY" to LatencySummaryJsonMapper(),
                "REFLECTION" to ReflectionResultJsonMapper(),
                "TRACEROUTE" to TracerouteResultJsonMapper(), "VIDEO" to videoMapper, "NEW_VIDEO" to videoMapper
            )
            // Rows go through dataSource, so they reach the SDK database directly in the SDK
            // process and through the content provider elsewhere.
            JobResultTableRepository(dataSource(), JobResultRowMapper(jsonMappers), JobResultsTable)
        }

    /** Counts of the results sent and the time of the last sending. */
    val uploadStatsRepository: KeyValueStore
        get() = getKeyValueStore()

    val measurementContext: MeasurementContext
        get() = part("measurementContext") {
            // Building it pulls in telephonyFactory, and with it the listener thread below,
            // besides the consent, secrets, config, id and location parts.
            MeasurementContext(
                privacy(), secretsStore(), configRepository(), deviceSdk, deviceHardware, idProvider(), parentApplication,
                telephonyFactory, locationRepository(), "77.5.4"
            )
        }

    /**
     * Kept in the same key-value store as the secrets, the consent and the device id.
     */
    val sharedJobDataRepository: SharedJobDataRepository
        get() = part("sharedJobDataRepository") { SharedJobDataStore(getKeyValueStore()) }

    /**
     * Gets the connectivityManager read at its first build and the shared deviceSdk.
     */
    val networkValidator: NetworkValidator
        get() = part("networkValidator") { NetworkValidator(connectivityManager, deviceSdk) }

    /**
     * Gets the process-wide DeviceApi instance, which is not tied to the attached application and
     * so outlives attach.
     */
    val nrStateRegexMatcher: NrStateRegexMatcher
        get() = part("nrStateRegexMatcher") { NrStateRegexMatcher(DeviceApi.getInstance()) }

    val telephonySubscriptions: TelephonySubscriptions
        get() = part("telephonySubscriptions") { SubscriptionSlots(deviceSdk) }

    /**
     * The last service state and signal strength. A PhoneStateListener reports on the looper of
     * the thread that made it, so it is made on a thread of its own.
     */
    val phoneStateListener: SdkListener
        get() = part("phoneStateListener") {
            // A daemon thread started here and kept for the listener's callbacks; the part holds
            // no reference to it besides its looper's handler.
            val thread = HandlerThread("SdkListener").apply { isDaemon = true; start() }
            // The constructor runs as a task on that thread, and get() blocks the caller until it
            // has run, so the listener is bound to that thread's looper. The caller waits while
            // holding the map's lock, so a part lookup made on the listener thread during
            // construction would wait for it; a constructor that throws surfaces here as an
            // ExecutionException and nothing is cached.
            FutureTask { SdkListener() }.also { Handler(thread.looper).post(it) }.get()
        }

    val cellInfoUpdaterFactory: CellInfoUpdaterFactory
        get() = part("cellInfoUpdaterFactory") {
            // The background config is read once, at this first build, and handed over as a value;
            // the pool and a DirectExecutor go in together for ExecutorFactory to choose from.
            CellInfoUpdaterFactory(
                configRepository().getMeasurementConfig().backgroundConfig, permissionChecker,
                ExecutorFactory(executor(), DirectExecutor()), crashReporter(), deviceSdk
            )
        }

    val cellInfoRepository: CellsInfoRepository
        get() = part("cellInfoRepository") {
            // Shares cellInfoUpdaterFactory, so it sees the background config read when that
            // factory was first built.
            CellsInfoRepository(deviceSdk, parentApplication, permissionChecker, cellInfoUpdaterFactory, crashReporter())
        }

    val telephonyFactory: TelephonyFactory
        get() = part("telephonyFactory") {
            // The one phoneStateListener goes both to the factory and to NetworkGenerationChecker,
            // so both read the state from the same listener thread.
            SubscriptionTelephonyFactory(
                applicationContext(), deviceSdk, parentApplication, permissionChecker, telephonySubscriptions,
                phoneStateListener, networkStateRepository(),
                NetworkGenerationChecker(phoneStateListener, nrStateRegexMatcher, configRepository()), cellInfoRepository
            )
        }

    val systemStatusProvider: AndroidSystemStatus
        get() = part("systemStatusProvider") { AndroidSystemStatus(applicationContext(), deviceSdk) }

    val dataUsageReader: DataUsageReader
        get() = part("dataUsageReader") { TrafficStatsDataUsageReader() }

    /** Resolves the hosts the speed, UDP and traceroute tests measure against. */
    val hostResolver: HostResolver
        get() = part("hostResolver") { AndroidIpHostDetector() }

    val resourceGetterFactory: NetworkClientFactory
        get() = part("resourceGetterFactory") { NetworkClientFactory() }

    val mediaSourceProvider: HandlerFactory
        get() = part("mediaSourceProvider") { HandlerFactory() }

    /**
     * The task scheduler, which ConfigUpdater hands a fetched config to; whoever builds the
     * scheduler sets it, before any job is made.
     */
    lateinit var configScheduler: TaskScheduler

    /** The host app's on-screen video player, while it runs a video test; NEW_VIDEO jobs use it. */
    var videoPlayer: SdkVideoPlayer? = null

    /**
     * Slots JobFactory fills with what it builds itself. Each is a public field so attach can find
     * it by its underscore prefix and null it for a new application; a slot without the prefix
     * would survive the reset.
     */
    @JvmField var _networkTypeTrackerFactory: NetworkTypeTrackerFactory? = null
    @JvmField var _devicePublicIpRepository: DevicePublicIpRepository? = null
    @JvmField var _deviceIpResolver: DeviceIpResolver? = null
    @JvmField var _jobIdFactory: JobIdFactory? = null
    @JvmField var _latencyResultItemMapper: EntityMapper? = null
    @JvmField var _jobResultsUploader: JobResultsUploader? = null
    @JvmField internal var _uploadJobDataMapper: JobResultGrouper? = null
    @JvmField var _sendJobResultDataMapper: ReportBuilder? = null
    @JvmField var _genericSpeedResultUploadMapper: SpeedSummaryMapper? = null
    @JvmField var _downloadResultUploadMapper: SpeedDownloadMapper? = null
    @JvmField var _uploadSpeedResultUploadMapper: UploadResultMapper? = null
    @JvmField var _latencyResultUploadMapper: HttpLatencyMapper? = null
    @JvmField var _videoResultUploadMapper: VideoResultMapper? = null
    @JvmField var _coreResultItemUploadMapper: TelemetryMapper? = null
    @JvmField var _dailyResultUploadMapper: AppInfoMapper? = null
    @JvmField var _udpResultUploadMapper: UdpResultMapper? = null
    @JvmField var _publicIpResultUploadMapper: NetworkIpMapper? = null
    @JvmField var _deviceInstallationInfoMapper: DeviceInfoMapper? = null
    @JvmField var _reflectionResultUploadMapper: RunInfoMapper? = null
    @JvmField var _tracerouteResultUploadMapper: TracerouteResultMapper? = null
    @JvmField var _googlePlayRepository: GooglePlayRepository? = null
    @JvmField var _deviceIdHasher: DigestProvider? = null
    @JvmField var _deviceInstallationFactory: RepositoryHolder? = null
    @JvmField var _deviceSettings: ContentResolverHolder? = null
    @JvmField var _fiveGExtractorFactory: FiveGCollectorConfig? = null
    @JvmField var _fiveGFieldDataCollectorFactory: FiveGDataCollectorFactory? = null
    @JvmField var _wifiStatus: AndroidWifiStatus? = null
    @JvmField var _dhcpStatus: AndroidDhcpStatus? = null
    @JvmField var _networkCapability: AndroidNetworkCapability? = null
    @JvmField var _batteryStatus: AndroidBatteryStatus? = null
    @JvmField var _reflector: Reflector? = null
    @JvmField var _lteReflectionCollectorFactory: LteReflectionCollectorFactory? = null
    @JvmField var _keyguardManager: KeyguardManager? = null
    @JvmField var _screenStatus: AndroidScreenStatus? = null
    @JvmField var _euiccManager: EuiccManager? = null
    @JvmField var _euiccHandler: EuiccHandler? = null
    @JvmField var _dataUsageCollector: DataUsageCollector? = null
    @JvmField var _videoTestResultProcessor: VideoTestResultProcessor? = null
    @JvmField var _configUpdater: ConfigUpdater? = null
    @JvmField var _speedTestConfigMapper: SpeedTestConfigMapper? = null
    @JvmField var _testFactory: TestFactory? = null
    @JvmField var _uploadProviderFactory: UploadProviderFactory? = null
    @JvmField var _videoResourceGetterFactory: VideoResourceGetterFactory? = null
    @JvmField var _networkResource: NetworkResource? = null
    @JvmField var _speedMeasurementResultMapper: SpeedMeasurementResultMapper? = null
    @JvmField var _videoMeasurementResultMapper: VideoMeasurementResultMapper? = null
    @JvmField var _youTubeUrlResourceFetcher: VideoUrlProvider? = null
    @JvmField var _videoResourceFetcher: VideoResourceFetcher? = null
    @JvmField var _headlessVideoPlayer: HeadlessVideoPlayer? = null
    @JvmField var _videoPlayerSourceFactory: VideoPlayerFactory? = null
    @JvmField var _ipHostDetector: AndroidIpHostDetector? = null

    /**
     * The key-value store behind secrets, consent, device id, shared job data and upload stats;
     * its rows go through dataSource, so it follows the same process choice.
     */
    fun getKeyValueStore(): KeyValueStore = part("keyValueStore") { DatabaseKeyValueStore(dataSource(), KeyValueTable) }

    /**
     * Builds a fresh VideoConfigItemMapper for the parser and reports through the shared crash
     * reporter.
     */
    fun getConfigMapper(): ConfigParser = part("configMapper") { ConfigParser(VideoConfigItemMapper(), crashReporter()) }

    /**
     * Gets the locator itself; its build must not ask for configRepository again, since nothing is
     * cached until the build returns.
     */
    fun configRepository(): ConfigRepository = part("configRepository") { BackConfigRepository(this) }

    fun privacy(): GdprConsentRepository = part("privacy") { GdprConsentStore(getKeyValueStore()) }

    /**
     * Shares dateTimeRepository with the scheduling parts and keeps its id in the shared key-value
     * store.
     */
    fun idProvider(): DeviceIdGenerator = part("idProvider") { DeviceIdGenerator(getKeyValueStore(), dateTimeRepository()) }

    /**
     * One visibility holder, shared by TaskRowMapper and JobCreator.
     */
    fun appVisibility(): AppVisibilityRepository = part("appVisibility") { AppVisibilityRepository() }

    fun receiverTypeRepository(): ReceiverTypeRepository = part("receiverTypeRepository") {
        // Kept through dataSource in the broadcast receiver table, so receiver types persist in
        // the SDK database.
        ReceiverTypeTableRepository(dataSource(), ReceiverTypeRowMapper(), BroadcastReceiverTable)
    }

    fun networkStateRepository(): NetworkStateRepository = part("networkStateRepository") {
        val context = applicationContext()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Makes its own service lookups and two separate DeviceSdk instances, one for the state
        // and one for the callback monitor, rather than the shared deviceSdk part.
        ConnectivityNetworkState(DeviceSdk(), wifiManager, connectivityManager, NetworkCallbackMonitor(connectivityManager, DeviceSdk()))
    }

    /**
     * One stabiliser on the shared pool, used by both the Wi-Fi and the cellular listener.
     */
    private fun stabiliser(): NetworkEventStabiliser = part("stabiliser") { NetworkEventStabiliser(2000L, pool()) }

    /**
     * Both connection listeners share the network state repository and the stabiliser, so their
     * events go through one stabilising step.
     */
    private fun wifiListener(): WifiConnectionListener = part("wifiListener") { WifiConnectionListener(networkStateRepository(), stabiliser()) }

    private fun cellularListener(): CellularConnectionListener =
        part("cellularListener") { CellularConnectionListener(networkStateRepository(), stabiliser()) }

    /**
     * Four parts of the same class told apart only by their names, so each name gives a distinct
     * observer; the receivers and the triggers share each one.
     */
    private fun powerObserver(): DeviceEventObserver = part("powerObserver") { DeviceEventObserver() }

    private fun shutdownObserver(): DeviceEventObserver = part("shutdownObserver") { DeviceEventObserver() }

    private fun batteryObserver(): DeviceEventObserver = part("batteryObserver") { DeviceEventObserver() }

    private fun screenObserver(): DeviceEventObserver = part("screenObserver") { DeviceEventObserver() }

    private fun phoneCallState(): PhoneCallState = part("phoneCallState") { PhoneCallState() }

    /**
     * triggerFactory uses this one instance twice: wrapped in a LocationSettingsObserver and
     * passed on its own.
     */
    private fun locationSettingsRepository(): LocationManagerSettingsRepository = part("locationSettingsRepository") {
        LocationManagerSettingsRepository(applicationContext(), locationManager())
    }

    /**
     * Not cached: each call looks up the LocationManager again.
     */
    private fun locationManager() = applicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The one location repository that the validator's handlers, triggerFactory and
     * measurementContext share.
     */
    fun locationRepository(): LocationRepository =
        part("locationRepository") { LocationManagerRepository(locationManager(), dateTimeRepository()) }

    /**
     * Checks locations against the SDK's default location config: ten minutes' freshness, 30 m.
     */
    fun locationValidator(): LocationValidator = part("locationValidator") {
        LocationValidator(LocationConfig(600000L, 30L, 10000L, 2000L, 10000L, 2000L, 1, 300L, 0), dateTimeRepository())
    }

    fun triggerFactory(): TriggerFactory = part("triggerFactory") {
        // Gets the same cached listeners, observers and location parts as receiverRegistrar, plus
        // a new settings observer and two location handlers made at this build.
        TriggerFactory(
            applicationContext(), networkStateRepository(), wifiListener(), cellularListener(), powerObserver(),
            shutdownObserver(), batteryObserver(), screenObserver(), phoneCallState(),
            LocationSettingsObserver(locationSettingsRepository()), locationSettingsRepository(),
            LocationChangeHandler(locationRepository(), locationValidator()), LocationListenerHandler(locationRepository()),
            locationRepository(), locationValidator()
        )
    }

    fun triggerMonitor(): TriggerMonitor = part("triggerMonitor") { TriggerMonitor() }

    fun triggerRegistryDataSource(): TriggerRegistrySource = part("triggerRegistrySource") { TriggerRegistrySource() }

    /**
     * Gets the locator itself, like JobFactory and SqliteDao.
     */
    fun triggerRegistry(): TriggerRegistry = part("triggerRegistry") { TriggerRegistry(this) }

    /**
     * Reads the properties and fills the underscore slots of this same locator.
     */
    private fun jobFactory(): JobFactory = part("jobFactory") { JobFactory(this) }

    /**
     * The job of that name for a stored task. Jobs that update the config hand it to the scheduler,
     * so that is built first.
     */
    private fun jobFor(name: String): Job? {
        // scheduler() sets configScheduler as a side effect, so this makes sure the target of
        // fetched configs exists before any job is made.
        if (!::configScheduler.isInitialized) scheduler()
        // Jobs come from the one cached JobFactory, so all share its slots.
        return jobFactory().createJobByName(name)
    }

    private fun taskDataUsageConfig(): TaskDataUsageConfig = part("taskDataUsageConfig") {
        // telephonyFactory.create() is called once here, so every task that uses this config
        // shares that one telephony object.
        TaskDataUsageConfig(
            telephonyFactory.create(), dataUsageReader, dateTimeRepository(), networkStateRepository(), 0
        )
    }

    /**
     * Task stats are kept through dataSource in the task stats table.
     */
    private fun taskUsageRecorder(): TaskUsageRecorder =
        part("taskUsageRecorder") { DataUsageRecorder(dataSource(), TaskStatsRowMapper(), TaskStatsTable) }

    /**
     * The stored and running tasks. Only the SDK process may build it: building it clears the running
     * tasks.
     */
    fun taskRepository(): TaskRepository = part("taskRepository") {
        // triggerFactory()::createTriggers is a bound reference, so the trigger factory is built
        // now; ::jobFor is bound to the locator and only runs when rows are mapped, by then the
        // scheduler can be built without recursion. One instance of this repository is shared by
        // the checkers, the dispatcher, the task factory and the config parts below.
        TaskTableRepository(
            dataSource(),
            TaskRowMapper(
                triggerFactory()::createTriggers, ::jobFor, jobResultRepository,
                sharedJobDataRepository, privacy(), appVisibility(), taskDataUsageConfig(), taskUsageRecorder(),
                configRepository()
            ),
            CurrentlyRunningTasksTable, ScheduledTasksTable, getKeyValueStore()
        )
    }

    /**
     * One schedule helper, shared by ExecutionChecker and TaskDispatcher.
     */
    private fun scheduleMechanisms(): ScheduleMechanisms =
        part("scheduleMechanisms") { ScheduleMechanisms(dateTimeRepository()) }

    /**
     * One traffic repository, shared by the executor, the checker and the dispatcher.
     */
    private fun networkTraffic(): NetworkTrafficRepository = part("networkTraffic") { NetworkTrafficRepository() }

    /**
     * One history store, shared by ExecutionChecker and TaskDispatcher.
     */
    private fun completedTasks(): CompletedTasksRepository =
        part("completedTasks") { TaskHistoryStore(dateTimeRepository()) }

    fun alarmScheduler(): TaskAlarmScheduler = part("alarmScheduler") {
        val context = applicationContext()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Makes its own DeviceSdk and converter; the bundle factory is the shared one.
        AlarmTaskScheduler(context, DeviceSdk(), alarmManager, LollipopBundleTaskConverter(), bundleFactory())
    }

    fun taskExecutor(): TaskExecutor =
        part("taskExecutor") {
            // The lambda reads the api secret on each call, so a secret stored after this build is
            // still seen; with no secret or no endpoint it yields an empty string.
            TaskExecutor(executor(), alarmScheduler(), networkTraffic(), { secretsStore().getApiSecret()?.dataEndpoint.orEmpty() })
        }

    /**
     * The scheduler of the SDK process's tasks; building it makes it the listener of trigger changes.
     */
    fun taskScheduler(): TaskDispatcher = part("taskScheduler") {
        // One trigger checker and one date-time part, shared by ExecutionChecker,
        // CrossTaskDelayChecker and TaskDispatcher.
        val triggerChecker = TriggerChecker()
        val dateTime = dateTimeRepository()
        // DeviceStateSource gets the locator itself; every other argument is a cached part.
        val executionChecker = ExecutionChecker(
            processChecker(), triggerChecker, taskRepository(), completedTasks(), dateTime,
            DeviceStateSource(this), jobResultRepository, privacy(), configRepository(),
            scheduleMechanisms(), networkTraffic(), JobClassChecker(databaseHelper()),
            CrossTaskDelayChecker(configRepository(), triggerChecker, triggerFactory(), taskRepository(), dateTime)
        )
        // Holds the same task repository, history, trigger registry and schedule helper as the
        // checker, so both see one state.
        TaskDispatcher(
            applicationContext(), processChecker(), taskExecutor(), taskRepository(), completedTasks(),
            SentResultsStore(), executionChecker, triggerChecker, triggerRegistry(), triggerMonitor(),
            JobResultProcessor(), TaskFactory(taskRepository(), dateTime), dateTime, privacy(), scheduleMechanisms(),
            networkTraffic(), crashReporter()
        )
    }

    /**
     * Keeps the config current and schedules the tasks it lists; it is also the locator's
     * configScheduler, which fetched configs go to.
     */
    fun scheduler(): TaskConfigUpdater = part("scheduler") {
        val dateTime = dateTimeRepository()
        // Gets the same trigger factory, job factory, results, consent, visibility and usage parts
        // as TaskRowMapper, so jobs made from a config and jobs restored from rows share their
        // dependencies.
        val jobCreator = JobCreator(
            dateTime, triggerFactory(), jobFactory(), jobResultRepository, ScheduleConfigMapper(dateTime),
            sharedJobDataRepository, privacy(), appVisibility(), taskDataUsageConfig(), taskUsageRecorder(),
            configRepository()
        )
        // Built here only; the updater below is its sole holder.
        val taskConfigScheduler = TaskConfigScheduler(configRepository(), jobCreator, taskRepository(), taskScheduler())
        // configScheduler is set only once the updater is built, so while this build runs it is
        // still unset.
        TaskConfigUpdater(
            applicationContext(), getConfigMapper(), configRepository(), taskScheduler(), taskRepository(),
            triggerRegistry(), dateTime, crashReporter(), taskConfigScheduler
        ).also { configScheduler = it }
    }
}
