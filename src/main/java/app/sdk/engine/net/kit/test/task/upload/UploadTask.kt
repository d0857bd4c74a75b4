/*
 * Measures upload speed into the shared result. start records the planned length, then measure, on
 * the base class's thread, sends through the endpoint until the time ends or the test stops.
 */
package app.sdk.engine.net.kit.test.task.upload

import android.content.Context
import app.sdk.engine.net.kit.settings.SpeedTestSettings
import app.sdk.engine.net.kit.telephony.NetworkInfo
import app.sdk.engine.net.kit.telephony.TelephonyInfo
import app.sdk.engine.net.kit.test.stats.MeasurementStats
import app.sdk.engine.net.kit.test.task.MeasurementTask
import app.sdk.engine.net.kit.test.task.SpeedTestResult

/** Uploads to the endpoint for count seconds, keeping the speed so far in the result. */
class UploadTask(count: Int, uploadCount: Int, settings: SpeedTestSettings, private val endpoint: UploadEndpoint,
    stats: MeasurementStats, networkInfo: NetworkInfo?, telephonyInfo: TelephonyInfo?, background: Boolean,
    chunkingMethod: Int, chunkSize: Int) : MeasurementTask() {

    /**
     * count is in seconds, so 5 gives 5000 ms.
     */
    private val durationMs = count * 1000L

    override fun start(result: SpeedTestResult, context: Context?) {
        result.uploadDuration = durationMs
        super.start(result, context)
    }

    override fun measure(result: SpeedTestResult) {
        // The progress callback updates uploadSpeed as it goes, and the returned value is the
        // final one.
        result.uploadSpeed = endpoint.upload(durationMs, stop) { result.uploadSpeed = it }
    }
}
