/*
 * Resolves the server's upload URL at call time and hands the transfer to the engine's throughput
 * probe.
 */
package app.sdk.engine.net.kit.test.task.upload

import android.content.Context
import android.telephony.TelephonyManager
import app.sdk.engine.net.kit.Engine
import app.sdk.engine.net.kit.server.TestServer
import java.io.IOException

/** The server's upload endpoint, sent to through the engine's throughput probe. */
class UploadEndpoint(context: Context?, telephonyManager: TelephonyManager?, private val server: TestServer,
    private val engine: Engine) {

    fun upload(durationMs: Long, stop: () -> Boolean, progress: (Long) -> Unit): Long {
        // The IOException reaches MeasurementTask.start, which logs it and still notifies its
        // callback.
        val url = server.endpoints()?.upload ?: throw IOException("no speed test server")
        return engine.throughputProbe.upload(url, durationMs, stop, progress)
    }
}
