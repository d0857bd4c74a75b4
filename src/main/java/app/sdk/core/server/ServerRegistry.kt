package app.sdk.core.server

import app.sdk.engine.net.kit.server.TestServer
import app.speedtest.control.ServerProvider
import app.speedtest.prefs.PreferencesManager

/**
 * The one default server; its provider re-reads the settings on every endpoints() call, so a
 * changed server setting takes effect on the next call.
 */
object ServerRegistry {
    object Defaults {
        /** The speed test server of the settings, as the app's ServerProvider reads it. */
        @JvmField
        val server: TestServer = ServerProvider { PreferencesManager.getInstance() }
    }
}
