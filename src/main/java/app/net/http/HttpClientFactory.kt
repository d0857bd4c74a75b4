/*
 * Builds the HTTP fetcher and uploader for the ClientFactory interface, passing each the shared
 * traffic tagger and debug interceptor; only the uploader also receives the crash reporter.
 */
package app.net.http

import app.common.crash.CrashReporter
import app.client.core.net.http.debug.DebugInterceptor
import app.net.probe.ClientFactory
import app.net.probe.Fetcher
import app.net.probe.TrafficTagger
import app.net.probe.Uploader

internal class HttpClientFactory(
    private val trafficStatTagger: TrafficTagger,
    private val debugInterceptor: DebugInterceptor,
    private val crashReporter: CrashReporter
) : ClientFactory {
    override fun createFetcher(): Fetcher = HttpFetcher(trafficStatTagger, debugInterceptor)
    override fun createUploader(): Uploader = HttpUploader(trafficStatTagger, debugInterceptor, crashReporter)
}
