/*
 * Forwards video updates and completion to an optional listener and keeps the latest data, so a
 * timeout can report the last known state.
 */
package e.c.b.e.video

import app.measure.callback.VideoListener

class VideoTestResultProcessor : VideoListener {

    var listener: VideoTestResultListener? = null

    /**
     * Reported if a timeout comes before any data: all times are -1, events are empty JSON, and
     * the platform is UNKNOWN.
     */
    private var latestData = VideoTestData(
        -1L, -1L, -1L, "{}", "", "",
        VideoRoutine.UNKNOWN, -1L
    )

    override fun notifyVideoTestDataUpdated(videoTestData: VideoTestData) {
        latestData = videoTestData
        listener?.onVideoTestDataUpdated(videoTestData)
    }

    override fun notifyVideoComplete(videoTestData: VideoTestData) {
        latestData = videoTestData
        listener?.onVideoTestComplete(videoTestData)
    }

    override fun notifyPlayerTimeout() {
        listener?.onTimeout(latestData)
    }

    interface VideoTestResultListener {
        fun onVideoTestDataUpdated(videoTestData: VideoTestData)

        fun onVideoTestComplete(videoTestData: VideoTestData)

        fun onTimeout(videoTestData: VideoTestData)
    }
}
