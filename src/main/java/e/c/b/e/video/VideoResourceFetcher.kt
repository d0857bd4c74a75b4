package e.c.b.e.video

import app.measure.sdk.common.crash.CrashReporter

/**
 * Keeps the YouTube URL fetcher and the crash reporter as private properties.
 */
class VideoResourceFetcher(private val youTubeUrlResourceFetcher: YouTubeUrlResourceFetcher, private val crashReporter: CrashReporter) {

}
