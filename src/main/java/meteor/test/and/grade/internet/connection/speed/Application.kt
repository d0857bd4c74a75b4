package meteor.test.and.grade.internet.connection.speed

import app.sdk.core.config.ConfigManager
import app.sdk.core.config.SdkConfig
import app.speedtest.control.ServerProvider
import app.speedtest.model.ServerRepository
import app.speedtest.prefs.PreferencesManager

/**
 * The app's process-wide state: the running instance, the speed test configuration, the test
 * server and the list of rated apps.
 */
class Application : android.app.Application() {

    private val serverProvider = ServerProvider { PreferencesManager.getInstance() }
    private val serverRepository = ServerRepository()

    override fun onCreate() {
        super.onCreate()
        instance = this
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
        fun getServerRepository(): ServerRepository = instance.serverRepository
    }
}
