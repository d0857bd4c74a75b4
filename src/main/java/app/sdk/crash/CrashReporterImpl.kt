package app.sdk.crash

import android.content.Context
import android.util.Log
import app.common.crash.CrashReporter
import app.secrets.SecretsInitialiser

/**
 * Writes the SDK's errors to the Android log. It also becomes the reporter of the secrets
 * initialiser it is given, which logs through it.
 */
class CrashReporterImpl(
    private val context: Context,
    private val secretsInitialiser: SecretsInitialiser
) : CrashReporter {

    /**
     * Volatile so threads logging through this reporter see the flag once initialise has run.
     */
    @Volatile
    var isInitialised = false
        private set

    init {
        // Both the initialiser and its cryptor log here from construction on, before initialise is
        // called.
        secretsInitialiser.crashReporter = this
        // The cryptor keeps a reporter of its own, so it has to be set apart from the
        // initialiser's.
        secretsInitialiser.secretsCryptor.crashReporter = this
    }

    /**
     * The secret itself is never logged.
     */
    override fun initialise(apiSecret: String) {
        isInitialised = true
        Log.i(TAG, "crash reporting started for ${context.packageName}")
    }

    override fun log(message: String) {
        Log.i(TAG, message)
    }

    override fun report(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }

    private companion object {
        const val TAG = "RaltaTiaCrash"
    }
}
