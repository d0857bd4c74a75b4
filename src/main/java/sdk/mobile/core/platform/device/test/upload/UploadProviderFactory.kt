package sdk.mobile.core.platform.device.test.upload

import android.content.Context
import android.telephony.TelephonyManager
import app.core.DeviceSdk
import app.sdk.core.domain.permission.PermissionSource
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the POST connections of an upload test.
 */
class UploadProviderFactory(
    private val context: Context,
    private val telephonyManager: TelephonyManager?,
    private val permissionChecker: PermissionSource,
    private val deviceSdk: DeviceSdk
) {

    /**
     * A streaming POST: chunking method 1 sends HTTP chunks of chunkSize bytes, any other method
     * leaves the chunk length to the platform.
     */
    fun open(url: String, timeoutMs: Int, chunkingMethod: Int, chunkSize: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            // Stops a cached response from standing in for the test.
            useCaches = false
            // Required so a request body can be written.
            doOutput = true
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/octet-stream")
            // Streaming sends the body as it is written instead of buffering it to learn its
            // length. Passing 0 lets the platform pick the chunk length.
            setChunkedStreamingMode(if (chunkingMethod == 1) chunkSize else 0)
        }
}
