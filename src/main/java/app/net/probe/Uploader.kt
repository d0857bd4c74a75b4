/*
 * Sends a byte payload to a URL, reporting progress and the final FetchResult to its set callback.
 */
package app.net.probe

interface Uploader {
    interface UploadCallback {
        fun onProgress(current: Int, total: Int)
        fun onResult(result: FetchResult)
    }

    fun setCallback(callback: UploadCallback?)

    fun upload(url: String, payload: ByteArray, headers: Map<String, String>, attempt: Int)
}
