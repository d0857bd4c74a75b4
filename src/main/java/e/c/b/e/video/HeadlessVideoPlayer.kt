package e.c.b.e.video

import android.os.HandlerThread
import e.c.b.d.video.VideoPlayerFactory

class HeadlessVideoPlayer(private val videoPlayerSourceFactory: VideoPlayerFactory,
                          private val videoTestResultProcessor: VideoTestResultProcessor) : VideoTestCallback {

    var player: VideoTestLogger<*>? = null
    var handlerThread: HandlerThread? = null

    override fun onVideoPlayerReady() {
        videoTestResultProcessor.notifyPlayerTimeout()
    }

    override fun onVideoTestDataUpdated(videoTestData: VideoTestData) {
        videoTestResultProcessor.notifyVideoTestDataUpdated(videoTestData)
    }

    override fun onVideoTestComplete(videoTestData: VideoTestData) {
        videoTestResultProcessor.notifyVideoComplete(videoTestData)
        // If player is the logger finishing, the notifyDataUpdated it calls next reaches no
        // callback.
        player?.callback = null
        player = null

        handlerThread?.quit()
        handlerThread = null
    }

    override fun onStart() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    /**
     * Releases the player and thread as on completion, but reports no result.
     */
    override fun onError(error: Exception) {
        player?.callback = null
        player = null

        handlerThread?.quit()
        handlerThread = null
    }
}
