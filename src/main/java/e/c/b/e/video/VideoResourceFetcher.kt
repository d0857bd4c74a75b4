package e.c.b.e.video

import app.common.crash.CrashReporter

/**
 * Holds the YouTube URL fetcher and the crash reporter a video job uses.
 */
class VideoResourceFetcher(val youTubeUrlResourceFetcher: YouTubeUrlResourceFetcher, val crashReporter: CrashReporter) {

}
