/*
 * Sends a byte payload by POST and reports progress and outcome through one settable callback.
 * upload writes the payload in 4096-byte chunks, reads the status, and drains and discards the
 * response body before reporting Success. Socket errors retry recursively until attempt reaches 3,
 * host errors fail at once, and other failures become UnexpectedError; only non-I/O failures go to
 * the crash reporter.
 */
package app.net.http

import app.common.crash.CrashReporter
import app.client.core.net.http.debug.DebugInterceptor
import app.net.probe.FetchResult
import app.net.probe.TrafficTagger
import app.net.probe.Uploader
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

internal class HttpUploader(
    private val trafficStatTagger: TrafficTagger,
    private val debugInterceptor: DebugInterceptor,
    private val crashReporter: CrashReporter
) : Uploader {
    private var callback: Uploader.UploadCallback? = null

    override fun setCallback(callback: Uploader.UploadCallback?) {
        this.callback = callback
    }

    override fun upload(url: String, payload: ByteArray, headers: Map<String, String>, attempt: Int) {
        debugInterceptor.logRequest(url)
        try {
            trafficStatTagger.tag(Thread.currentThread())

            // The cast needs an https URL; a plain http connection throws ClassCastException,
            // reported as UnexpectedError and sent to the crash reporter.
            val conn = (URL(url).openConnection()) as HttpsURLConnection

            conn.requestMethod = "POST"
            conn.connectTimeout = 60000
            conn.readTimeout = 60000
            // HttpURLConnection requires doOutput before outputStream is requested, otherwise it
            // throws ProtocolException.
            conn.doOutput = true
            conn.doInput = true
            conn.useCaches = false

            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }

            debugInterceptor.logRequestBody(conn, payload)

            BufferedOutputStream(conn.outputStream).use {
                // A payload under 4096 bytes gets one write and one progress report; an empty
                // payload reports onProgress(0, 0).
                if (payload.size < 4096) {
                    it.write(payload, 0, payload.size)
                    it.flush()
                    callback?.onProgress(payload.size, payload.size)
                } else {
                    for (i in payload.indices step 4096) {
                        // For 10000 bytes the loop starts at 0, 4096 and 8192, and the last chunk
                        // is 10000 - 8192 = 1808 bytes.
                        val chunkSize = if ((i + 4096) <= payload.size) 4096 else payload.size - i
                        it.write(payload, i, chunkSize)
                        it.flush()
                        // The reported count is what has been written, 10000 of 10000 after the last.
                        callback?.onProgress((i + chunkSize), payload.size)
                    }
                }
            }

            // Reading responseCode waits for the reply; its value is unused, so error statuses
            // show up only when inputStream throws below.
            conn.responseCode
            debugInterceptor.onConnected()
            conn.inputStream.use {
                debugInterceptor.wrapInputStream(conn, it).readBytes()
            }
            conn.disconnect()

            callback?.onResult(FetchResult.Success())
        } catch (e: Exception) {
            when (e) {
                is UnknownHostException, is NoRouteToHostException -> {
                    callback?.onResult(FetchResult.NetworkError)
                    debugInterceptor.logError(e as IOException)
                }
                is SocketException, is SocketTimeoutException, is ConnectException -> {
                    // Starting from attempt 1 this allows three tries; logError still runs after a
                    // retry returns, once for each failed level.
                    if (attempt == 3) {
                        callback?.onResult(FetchResult.NetworkError)
                    } else {
                        upload(url, payload, headers, attempt + 1)
                    }
                    debugInterceptor.logError(e as IOException)
                }
                is IOException -> {
                    callback?.onResult(FetchResult.UnexpectedError(e))
                    debugInterceptor.logError(e)
                }
                else -> {
                    callback?.onResult(FetchResult.UnexpectedError(e))
                    // Only exceptions outside IOException reach the crash reporter; I/O failures
                    // go to the debug interceptor's error log.
                    crashReporter.report("Upload failed due to an unhandled error", e)
                }
            }
        } finally {
            trafficStatTagger.untag(Thread.currentThread())
        }
    }
}
