package app.db.sqlite

import app.common.crash.CrashReporter
import app.core.DeviceSdk
import app.data.db.DataSource
import app.sdk.core.db.uri.UriProvider
import org.robolectric.RuntimeEnvironment

/**
 * The SDK tables as the main process reaches them: through SdkDataProvider, declared in the
 * manifest. A failing call fails the test instead of being reported.
 */
fun providerDataSource(): DataSource {
    val context = RuntimeEnvironment.getApplication()
    // Goes through the content resolver, so the provider declared in the manifest handles every
    // call.
    return ContentProviderDataSource(context.contentResolver, UriProvider(context), DeviceSdk(), ThrowingCrashReporter)
}

object ThrowingCrashReporter : CrashReporter {
    override fun initialise(apiSecret: String) = Unit

    override fun log(message: String) = Unit

    /**
     * Throwing AssertionError turns any failure the data source would only report into a test
     * failure.
     */
    override fun report(message: String, throwable: Throwable?) = throw AssertionError(message, throwable)
}
