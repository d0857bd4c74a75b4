package meteor.test.and.grade.internet.connection.speed

import alrivik.NdcSdkController
import alrivik.RaltaTiaSdkController
import android.app.ActivityManager
import android.content.Context
import app.sdk.core.config.ConfigManager
import app.sdk.core.config.SdkConfig
import app.secrets.SdkProcessChecker
import app.speedtest.control.ServerProvider
import app.speedtest.model.RatedAppRepository
import app.speedtest.prefs.PreferencesManager
import h.a.a.a.a.a.process.SdkProcessManager
import sampling.SdkSampler

/**
 * The app's process-wide state: the running instance, the speed test configuration, the test
 * server, the list of rated apps and, in the main process, the manager of the two SDKs, whose
 * switch is applied at start.
 */
open class Application : android.app.Application() {

    private val serverProvider = ServerProvider { PreferencesManager.getInstance() }
    private val ratedAppRepository = RatedAppRepository()
    private lateinit var sdkProcessManager: SdkProcessManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The SDK's own process creates the Application too; only the main process switches.
        if (SdkProcessChecker(this, activityManager).getCurrentProcessName() == packageName) {
            val preferences = PreferencesManager.getInstance()
            sdkProcessManager = SdkProcessManager(
                this, activityManager, preferences, NdcSdkController(this, preferences), RaltaTiaSdkController(this),
                SdkSampler(preferences)
            )
            sdkProcessManager.applySdkSwitch()
        }
    }

    companion object {
        private lateinit var instance: Application

        @JvmStatic
        fun getInstance(): Application = instance

        @JvmStatic
        fun getSdkConfig(): SdkConfig = ConfigManager.getInstance().config

        @JvmStatic
        fun getServerProvider(): ServerProvider = instance.serverProvider

        @JvmStatic
        fun getRatedAppRepository(): RatedAppRepository = instance.ratedAppRepository

        @JvmStatic
        fun getSdkProcessManager(): SdkProcessManager = instance.sdkProcessManager
    }
}
