package e.c.b.e.video

/**
 * What a video player tells the test while it plays. The playback-state calls are optional.
 */
interface VideoTestCallback {
    fun onVideoPlayerReady()

    fun onVideoTestDataUpdated(videoTestData: VideoTestData)

    fun onVideoTestComplete(videoTestData: VideoTestData)

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onError(error: Exception)

    /**
     * Empty default bodies, so implementers override only the playback states they need.
     */
    fun onBuffering() {}

    fun onIdle() {}

    fun onReady() {}
}
