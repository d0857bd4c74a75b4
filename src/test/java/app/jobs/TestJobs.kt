package app.jobs

import android.net.NetworkCapabilities
import app.core.ServiceLocator
import app.measurement.model.ApiSecret
import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.secrets.SecretsInitialiser
import app.task.scheduler.TaskScheduler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The secret, config, network and task scheduler the job tests give the SDK.
 */
object TestJobs {
    /**
     * Hex text; tests read it two characters per byte.
     */
    const val HMAC_KEY = "5eed00ff5eed00ff"

    /** The test's own secret: a random-looking HMAC key and endpoints on the stand-in. */
    fun storeSecret(locator: ServiceLocator, baseUrl: String) = locator.secretsStore().storeTestSecrets(
        SecretsInitialiser.InitialisedSecretsResult(
            null, ApiSecret(HMAC_KEY, "client-1", "s3cret", "C0DE", "", baseUrl, "$baseUrl/results")
        )
    )

    /**
     * Revision 3, id 7, "hash-7" and "cohort-a" differ from JobKit.config's values, so tests can
     * tell which config a job read.
     */
    fun storeConfig(locator: ServiceLocator, change: (MeasurementConfig) -> MeasurementConfig) =
        locator.configRepository().updateConfig(
            ConfigResult.Success(Config("2024-01-01", 3, 7, "hash-7", "cohort-a", change(MeasurementConfig.createDefault())))
        )

    /** Makes the active network a Wi-Fi one with internet access that the system has validated. */
    fun validateActiveNetwork(locator: ServiceLocator) {
        val connectivity = locator.connectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Both INTERNET and VALIDATED are needed for the network to count as connected.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Applied to whatever network is active now.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** A task scheduler that writes down the configs it is given, as the locator's configScheduler. */
    fun recordingScheduler(locator: ServiceLocator, loaded: MutableList<String> = mutableListOf()) =
        object : TaskScheduler(locator.configRepository(), locator.dateTimeRepository()) {
            // Does nothing, so no tasks are scheduled.
            override fun refresh(reschedule: Boolean) {}

            override fun loadConfig(jsonConfig: String, forced: Boolean, reschedule: Boolean) {
                loaded += jsonConfig
            }

            // Always valid, so no config is refused.
            override fun isConfigValid() = true
        }.also { locator.configScheduler = it }
}
