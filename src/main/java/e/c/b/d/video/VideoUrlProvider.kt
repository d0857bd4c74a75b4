package e.c.b.d.video

import app.measurement.model.VideoConfigItem
import e.c.b.e.video.YouTubeUrlResourceFetcher

/**
 * Implements the YouTube fetcher interface but serves a fixed direct MP4 link.
 */
class VideoUrlProvider: YouTubeUrlResourceFetcher {

    // the same test video for every config item
    override fun getVideoUrl(videoConfigItem: VideoConfigItem): String {
        return "https://video-test.example/video/360_clipped.mp4"
    }
}
