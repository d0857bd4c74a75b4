/*
 * Measures download speed into the shared result. start records the planned length, then the base
 * class runs measure on its own thread. measure streams from the server's download endpoint
 * through the engine's throughput probe until the time runs out or the test is stopped.
 */
package app.sdk.engine.net.kit.test.task.download

import android.content.Context
import android.telephony.TelephonyManager
import app.sdk.engine.net.kit.Engine
import app.sdk.engine.net.kit.server.TestServer
import app.sdk.engine.net.kit.settings.SpeedTestSettings
import app.sdk.engine.net.kit.telephony.NetworkInfo
import app.sdk.engine.net.kit.telephony.TelephonyInfo
import app.sdk.engine.net.kit.test.stats.MeasurementStats
import app.sdk.engine.net.kit.test.task.MeasurementTask
import app.sdk.engine.net.kit.test.task.SpeedTestResult

/** Downloads from the server for count seconds, keeping the speed so far in the result. */
class DownloadTask(context: Context?, telephonyManager: TelephonyManager?, private val server: TestServer,
    count: Int, pingCount: Int, settings: SpeedTestSettings, stats: MeasurementStats, networkInfo: NetworkInfo?,
    telephonyInfo: TelephonyInfo?, background: Boolean) : MeasurementTask() {

    /**
     * count is in seconds, so 5 gives 5000 ms.
     */
    private val durationMs = count * 1000L

    override fun start(result: SpeedTestResult, context: Context?) {
        // This is set before the thread starts, so readers see the planned length before any speed
        // arrives.
        result.downloadDuration = durationMs
        super.start(result, context)
    }

    override fun measure(result: SpeedTestResult) {
        // With no server set, nothing is measured and downloadSpeed stays below 0.
        val url = server.endpoints()?.download(MAX_BYTES) ?: return
        // Progress updates downloadSpeed as the transfer runs, and the returned value then
        // replaces it as the final figure.
        result.downloadSpeed = Engine.getInstance().throughputProbe.download(url, durationMs, stop) {
            result.downloadSpeed = it
        }
    }

    companion object {
        const val MAX_BYTES = 512L * 1024 * 1024
    }
}
