/*
 * Downloads a URL, reporting progress and the final FetchResult to its set callback.
 */
package app.net.probe

interface Fetcher {
    interface FetchCallback {
        fun onProgress(current: Int, total: Int)
        fun onResult(result: FetchResult)
    }

    fun setCallback(callback: FetchCallback?)

    fun fetch(url: String, headers: Map<String, String>, attempt: Int)
}
