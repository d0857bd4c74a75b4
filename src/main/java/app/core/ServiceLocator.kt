package app.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import app.common.crash.CrashReporter
import app.sdk.crash.CrashReporterImpl
import app.secrets.SdkProcessChecker
import app.secrets.SecretsInitialiser
import app.storage.DateTimeRepository
import app.storage.SdkConfig
import e.c.b.e.crash.CrashReporterHolder
import e.c.b.e.crypto.AesCryptor
import e.c.b.e.crypto.Base64Encoder
import e.c.b.e.crypto.EncryptedDataValidator
import e.c.b.e.crypto.MasterKeyDecoder
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds the SDK's parts on first use and keeps one of each per process. Nothing is built before
 * [attach] has given it the application.
 */
open class ServiceLocator {
    private var application: Application? = null

    val started = AtomicBoolean(false)

    var crashCatcher: CrashReporterHolder? = null

    private var reporter: CrashReporter? = null
    private var initialiser: SecretsInitialiser? = null
    private val secrets by lazy { SdkConfig() }
    private val sharedExecutor by lazy { ReportingExecutor(crashReporter()) }
    private val sdkProcessChecker by lazy {
        val context = applicationContext()
        SdkProcessChecker(context, context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
    }
    private val clock by lazy { DateTimeRepository() }
    private val sdkLogger by lazy { Logger("RaltaTiaSdk") }
    private val events by lazy { Telemetry(sdkLogger) }
    private val startups by lazy { StartupTracker(events, clock) }

    /** Later calls keep the first application. */
    @Synchronized
    fun attach(application: Application) {
        if (this.application == null) {
            this.application = application
        }
    }

    fun applicationContext(): Context =
        application ?: throw IllegalStateException("ServiceLocator used before attach()")

    /**
     * The reporter is handed the secrets initialiser; the initialiser never builds a reporter (the
     * reporter wires itself into it), so neither build recurses into the other.
     */
    @Synchronized
    open fun crashReporter(): CrashReporter =
        reporter ?: CrashReporterImpl(applicationContext(), secretsInitialiser()).also { reporter = it }

    @Synchronized
    fun secretsInitialiser(): SecretsInitialiser = initialiser ?: run {
        val encoder = Base64Encoder()
        val cryptor = AesCryptor(encoder, MasterKeyDecoder(encoder))
        SecretsInitialiser(cryptor, EncryptedDataValidator(encoder, cryptor)).also { initialiser = it }
    }

    fun secretsStore(): SdkConfig = secrets

    fun getErrorReporter(): CrashReporter = crashReporter()

    fun executor(): Executor = sharedExecutor

    fun getExecutor(): Executor = sharedExecutor

    fun executionManager(): Executor? = sharedExecutor

    fun mainThreadExecutor(): Executor = ContextCompat.getMainExecutor(applicationContext())

    fun processChecker(): SdkProcessChecker = sdkProcessChecker

    fun dateTimeRepository(): DateTimeRepository = clock

    fun dateTime(): DateTimeRepository = clock

    fun getLogger(): Logger = sdkLogger

    fun telemetry(): Telemetry = events

    fun startupTracker(): StartupTracker = startups
}
