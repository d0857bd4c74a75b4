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

    fun executor(): Executor = part("executor") { ReportingExecutor(crashReporter()) }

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
}
