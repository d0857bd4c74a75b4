package e.c.b.e.video

import android.os.HandlerThread
import android.os.Looper
import e.c.b.d.video.VideoPlayer
import e.c.b.d.video.VideoPlayerFactory

class HeadlessVideoPlayer(private val videoPlayerFactory: VideoPlayerFactory,
                          private val videoTestResultProcessor: VideoTestResultProcessor) : VideoTestCallback {

    var player: VideoTestLogger<*>? = null
    var handlerThread: HandlerThread? = null

    /**
     * Makes a player for the resource on a thread of its own: the caller's [looper] blocks while
     * the job waits for the result, so the player cannot run on it.
     */
    fun initialiseHeadlessPlayer(videoResource: VideoResource, looper: Looper) {
        val thread = HandlerThread("HeadlessVideoPlayer").apply { start() }
        handlerThread = thread
        player = videoPlayerFactory.create(thread.looper).also {
            it.videoResource = videoResource
            it.callback = this
        }
    }

    fun play() {
        (player as? VideoPlayer)?.startTest()
    }

    /**
     * Stops the player on its own thread; the test then completes with what was measured so far.
     */
    fun cancel() {
        player?.let { it.timerHandler.post { it.stopTest() } }
    }

    override fun onVideoPlayerReady() {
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
