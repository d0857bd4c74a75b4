package e.c.b.e.video

import app.measurement.model.VideoConfigItem

/**
 * Turns a YouTube config item into a URL a player can stream.
 */
interface YouTubeUrlResourceFetcher {
    /**
     * Returns a non-null URL, so a failure must be reported by throwing, not by null.
     */
    fun getVideoUrl(videoConfigItem: VideoConfigItem): String
}
