package app.speedtest.control

import app.speedtest.control.result.ResultDetails
import app.sdk.engine.net.kit.server.TestServer
import app.speedtest.prefs.PreferencesManager
import java.net.MalformedURLException
import java.util.concurrent.CopyOnWriteArraySet
import java.net.URL

/**
 * Knows the speed test server and the test running against it, if any.
 */
class ServerProvider(private val preferences: () -> PreferencesManager) : TestServer {

    /**
     * Written under the lock on this provider and read without it, hence volatile.
     */
    @Volatile
    var running: Boolean = false

    /**
     * The result of the running test so far, or of the last one.
     */
    @Volatile
    var currentResult: ResultDetails? = null

    /**
     * Who hears the running test: the listeners of the runners that started or joined it.
     */
    val listeners: MutableSet<SpeedTestControl.ServiceStateListener> = CopyOnWriteArraySet()

    /**
     * Start time of the last saved test, 0 before any; read and written only in firstToSave.
     */
    private var savedTest = 0L

    fun isTestRunning(): Boolean = running

    /**
     * True only the first time for a test (told apart by its start time), so a test that several
     * screens follow is saved once.
     */
    @Synchronized
    fun firstToSave(result: ResultDetails): Boolean = (savedTest != result.time).also { savedTest = result.time }

    /**
     * The server's base URL from the settings, or null when none is set.
     */
    val serverUrl: String?
        get() = preferences().speedTestServer?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /**
     * The server's three endpoints: GET ping, GET download?bytes=n and POST upload.
     */
    class Endpoints(base: String) {
        /**
         * URL throws MalformedURLException on a bad base, and endpoints() turns that into null.
         */
        val ping = URL("$base/ping")
        val upload = URL("$base/upload")
        private val root = base

        /**
         * download(1024) appends /download?bytes=1024 to the base.
         */
        fun download(bytes: Long) = URL("$root/download?bytes=$bytes")
    }

    /**
     * The endpoints of the configured server; null when none is set or its URL is malformed.
     */
    override fun endpoints(): Endpoints? {
        // Trailing slashes are trimmed first, so a setting of only slashes counts as none; the
        // setting is read again on every call.
        val base = serverUrl ?: return null
        return try {
            Endpoints(base)
        } catch (e: MalformedURLException) {
            null
        }
    }
}
