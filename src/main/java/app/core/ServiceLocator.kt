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

/**
 * Builds the SDK's parts on first use and keeps one of each for the attached application. Nothing
 * is built before [attach].
 */
open class ServiceLocator {
    private var application: Application? = null
    private val parts = HashMap<String, Any>()

    val started = AtomicBoolean(false)

    var crashCatcher: CrashReporterHolder? = null

    /**
     * A process has one application, so attaching it again changes nothing. A different one (a new
     * test's) gets a fresh set of parts and a fresh start-up.
     */
    @Synchronized
    fun attach(application: Application) {
        if (this.application !== application) {
            this.application = application
            synchronized(parts) { parts.clear() }
            started.set(false)
            crashCatcher = null
            onNewApplication()
        }
    }

    /** Drops what a subclass keeps for the previous application. */
    protected open fun onNewApplication() {}

    fun applicationContext(): Context =
        application ?: throw IllegalStateException("ServiceLocator used before attach()")

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> part(name: String, build: () -> T): T =
        synchronized(parts) { parts[name] as T? ?: build().also { parts[name] = it } }

    /**
     * The reporter is handed the secrets initialiser and wires itself into it; the initialiser
     * never builds a reporter, so neither build recurses into the other.
     */
    open fun crashReporter(): CrashReporter =
        part("crashReporter") { CrashReporterImpl(applicationContext(), secretsInitialiser()) }

    fun secretsInitialiser(): SecretsInitialiser = part("secretsInitialiser") {
        val encoder = Base64Encoder()
        val cryptor = AesCryptor(encoder, MasterKeyDecoder(encoder))
        SecretsInitialiser(cryptor, EncryptedDataValidator(encoder, cryptor))
    }

    fun secretsStore(): SdkConfig = part("secretsStore") { SdkConfig() }

    fun getErrorReporter(): CrashReporter = crashReporter()

    fun executor(): Executor = pool()

    fun bundleFactory(): CommandBundleFactory = part("bundleFactory") { CommandBundleFactory() }

    fun dataInitialiser(): DataInitialiser = part("dataInitialiser") { DataInitialiser(idProvider()) }

    /**
     * Wires the SDK process before its triggers are registered: the triggers' data sources exist
     * and the enabled flag is read again from storage.
     */
    fun setUp() {
        triggerFactory()
        configRepository().refreshSdkEnabled()
    }

    /**
     * Registers the receiver each trigger type needs, feeding the data sources the triggers read.
     * No receiver listens for the SDK as a whole, so there are no common receivers.
     */
    fun triggerDatabase(): ReceiverRegistrar = part("triggerDatabase") {
        ReceiverRegistrar(
            applicationContext(),
            ReceiverFactory(
                wifiListener(), cellularListener(), powerObserver(), shutdownObserver(), batteryObserver(),
                screenObserver(), phoneCallState()
            ),
            receiverTypeRepository(), BroadcastReceiverRegistryImpl(), ReceiverTypeMapper(), emptyList()
        )
    }

    private fun pool(): ThreadPoolExecutor = part("executor") { ReportingExecutor(crashReporter()) }

    fun getExecutor(): Executor = executor()

    fun executionManager(): Executor? = executor()

    fun mainThreadExecutor(): Executor = ContextCompat.getMainExecutor(applicationContext())

    fun processChecker(): SdkProcessChecker = part("processChecker") {
        val context = applicationContext()
        SdkProcessChecker(context, context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
    }

    fun dateTimeRepository(): DateTimeRepository = part("dateTimeRepository") { DateTimeRepository() }

    fun dateTime(): DateTimeRepository = dateTimeRepository()

    fun getLogger(): Logger = part("logger") { Logger("RaltaTiaSdk") }

    fun telemetry(): Telemetry = part("telemetry") { Telemetry(getLogger()) }

    fun startupTracker(): StartupTracker = part("startupTracker") { StartupTracker(telemetry(), dateTimeRepository()) }

    private fun isSdkProcess(): Boolean =
        processChecker().getCurrentProcessName() == applicationContext().packageName + ":raltatia_sdk"

    fun databaseHelper(): SQLiteOpenHelper = part("databaseHelper") { SdkDatabaseHelper(applicationContext()) }

    /**
     * The SDK process owns the database; the other processes reach it through SdkDataProvider,
     * which runs in the SDK process.
     */
    fun dataSource(): DataSource = part("dataSource") {
        if (isSdkProcess()) {
            SqliteDao(this)
        } else {
            val context = applicationContext()
            ContentProviderDataSource(context.contentResolver, UriProvider(context), DeviceSdk(), crashReporter())
        }
    }

    fun getKeyValueStore(): KeyValueStore = part("keyValueStore") { DatabaseKeyValueStore(dataSource(), KeyValueTable) }

    fun getConfigMapper(): ConfigParser = part("configMapper") { ConfigParser(VideoConfigItemMapper(), crashReporter()) }

    fun configRepository(): ConfigRepository = part("configRepository") { BackConfigRepository(this) }

    fun enabledProvider(): ConfigRepository = configRepository()

    fun settings(): ConfigRepository = configRepository()

    fun sdkState(): ConfigRepository = configRepository()

    fun flags(): ConfigRepository = configRepository()

    fun privacy(): GdprConsentRepository = part("privacy") { GdprConsentStore(getKeyValueStore()) }

    fun collectionState(): GdprConsentRepository = privacy()

    fun idProvider(): DeviceIdGenerator = part("idProvider") { DeviceIdGenerator(getKeyValueStore(), dateTimeRepository()) }

    fun appVisibility(): AppVisibilityRepository = part("appVisibility") { AppVisibilityRepository() }

    fun receiverTypeRepository(): ReceiverTypeRepository = part("receiverTypeRepository") {
        ReceiverTypeTableRepository(dataSource(), ReceiverTypeRowMapper(), BroadcastReceiverTable)
    }

    fun networkStateRepository(): NetworkStateRepository = part("networkStateRepository") {
        val context = applicationContext()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        ConnectivityNetworkState(DeviceSdk(), wifiManager, connectivityManager, NetworkCallbackMonitor(connectivityManager, DeviceSdk()))
    }

    fun networkState(): NetworkStateRepository = networkStateRepository()

    private fun stabiliser(): NetworkEventStabiliser = part("stabiliser") { NetworkEventStabiliser(2000L, pool()) }

    private fun wifiListener(): WifiConnectionListener = part("wifiListener") { WifiConnectionListener(networkStateRepository(), stabiliser()) }

    private fun cellularListener(): CellularConnectionListener =
        part("cellularListener") { CellularConnectionListener(networkStateRepository(), stabiliser()) }

    private fun powerObserver(): DeviceEventObserver = part("powerObserver") { DeviceEventObserver() }

    private fun shutdownObserver(): DeviceEventObserver = part("shutdownObserver") { DeviceEventObserver() }

    private fun batteryObserver(): DeviceEventObserver = part("batteryObserver") { DeviceEventObserver() }

    private fun screenObserver(): DeviceEventObserver = part("screenObserver") { DeviceEventObserver() }

    private fun phoneCallState(): PhoneCallState = part("phoneCallState") { PhoneCallState() }

    private fun locationSettingsRepository(): LocationManagerSettingsRepository = part("locationSettingsRepository") {
        LocationManagerSettingsRepository(applicationContext(), locationManager())
    }

    private fun locationManager() = applicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun locationRepository(): LocationRepository =
        part("locationRepository") { LocationManagerRepository(locationManager(), dateTimeRepository()) }

    /**
     * Checks locations against the SDK's default location config: ten minutes' freshness, 30 m.
     */
    fun locationValidator(): LocationValidator = part("locationValidator") {
        LocationValidator(LocationConfig(600000L, 30L, 10000L, 2000L, 10000L, 2000L, 1, 300L, 0), dateTimeRepository())
    }

    fun triggerFactory(): TriggerFactory = part("triggerFactory") {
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

    fun triggers(): TriggerRegistrySource = triggerRegistryDataSource()
}
