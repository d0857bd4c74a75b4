package e.c.b.e.video

import app.measure.callback.VideoListener

/**
 * A player the host app registers to run video tests on its own screen.
 */
interface SdkVideoPlayer {
    /**
     * Accepts null, so callers may clear the callback.
     */
    fun setVideoPlayerCallback(callback: VideoListener?)

    fun startTest(resource: VideoResource)

    fun cancel()
}
