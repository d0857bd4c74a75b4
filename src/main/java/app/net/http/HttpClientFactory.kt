package app.net.http

import app.client.core.common.crash.CrashReporter
import app.client.core.net.http.debug.DebugInterceptor
import app.client.core.secrets.transfer.ClientFactory
import app.client.core.secrets.transfer.Fetcher
import app.client.core.secrets.transfer.TrafficTagger
import app.client.core.secrets.transfer.Uploader

/**
 * Every fetcher and uploader it creates shares the same tagger and interceptor.
 */
internal class HttpClientFactory(
    private val trafficStatTagger: TrafficTagger,
    private val stethoInterceptor: DebugInterceptor,
    private val crashReporter: CrashReporter
) : ClientFactory {
    /**
     * Each call returns a new instance with its own callback slot.
     */
    override fun createFetcher(): Fetcher = HttpFetcher(trafficStatTagger, stethoInterceptor)
    override fun createUploader(): Uploader = HttpUploader(trafficStatTagger, stethoInterceptor, crashReporter)
}
