/*
 * Measures latency into the shared result on the task's thread: each target's ping endpoint is
 * probed in turn, and the lowest round trip over all attempts is kept.
 */
package app.sdk.engine.net.kit.test.task

import android.util.Log
import app.sdk.engine.net.kit.Engine
import app.sdk.engine.net.kit.settings.SpeedTestSettings
import app.sdk.engine.net.kit.telephony.NetworkInfo
import app.sdk.engine.net.kit.telephony.TelephonyInfo
import app.sdk.engine.net.kit.test.stats.MeasurementStats
import java.io.IOException

/** Pings each of the first targetCount ping targets pingCount times and keeps the lowest round trip. */
class PingTask(pingMode: Int, private val targetCount: Int, private val settings: SpeedTestSettings,
    stats: MeasurementStats, networkInfo: NetworkInfo?, telephonyInfo: TelephonyInfo?) : MeasurementTask() {

    override fun measure(result: SpeedTestResult) {
        for (target in settings.pingTargets.take(targetCount)) {
            // Targets with no endpoints are skipped.
            val url = target.endpoints()?.ping ?: continue
            repeat(settings.pingCount) {
                // This return leaves measure itself, so stopping also skips the remaining targets.
                if (stop()) return
                try {
                    val rtt = Engine.getInstance().latencyProbe.measure(url)
                    // Below 0 means unmeasured, so the first success always sets it; round trips
                    // of 40, 25 and 30 leave 25.
                    if (result.latency < 0 || rtt < result.latency) result.latency = rtt
                } catch (e: IOException) {
                    Log.w("PingTask", "ping failed", e)
                }
            }
        }
    }
}
