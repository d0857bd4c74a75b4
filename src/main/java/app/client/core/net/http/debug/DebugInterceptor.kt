package app.client.core.net.http.debug

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Logs the HTTP traffic of the fetchers and uploaders at debug level; streams pass through unchanged.
 */
class DebugInterceptor {
    fun logRequest(url: String) {
        Log.d(TAG, "request $url")
    }

    fun logRequestBody(conn: HttpURLConnection, body: ByteArray?) {
        // Only the size of the body is logged, never its content; a null body shows as 0 bytes.
        Log.d(TAG, "${conn.requestMethod} ${conn.url} body ${body?.size ?: 0} bytes")
    }

    fun onConnected() {
        Log.d(TAG, "connected")
    }

    /**
     * Returns the same stream, so the caller reads the connection's stream directly.
     */
    fun wrapInputStream(conn: HttpURLConnection, stream: InputStream): InputStream = stream

    fun logError(e: IOException) {
        Log.d(TAG, "failed: $e")
    }

    private companion object {
        const val TAG = "DebugInterceptor"
    }
}
