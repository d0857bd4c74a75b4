package e.c.b.d.video

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import e.app.sdk.common.util.events.EventRecorder
import app.net.probe.HostResolver
import app.storage.DateTimeRepository
import e.app.sdk.core.video.PlaybackState
import e.c.b.e.video.VideoTestLogger
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import java.util.concurrent.Executor

internal class VideoPlayer(
    private val context: Context,
    dateTimeRepository: DateTimeRepository,
    eventRecorder: EventRecorder,
    private val timerHandler: Handler,
    ipHostDetector: HostResolver,
    executor: Executor
) : VideoTestLogger<SimpleExoPlayer>(dateTimeRepository, eventRecorder, timerHandler, ipHostDetector,
    executor
) {
    private var mediaSource: MediaSource? = null
    private var simplePlayer: SimpleExoPlayer? = null
    private val playerListener = VideoPlayerListener2()
    private val renderListener = VideoPlayerListener()

    /**
     * onRenderedFirstFrame() logs the start events, reports the start and begins the playback timer.
     */
    inner class VideoPlayerListener : VideoListener {
        override fun onRenderedFirstFrame() {
            logEvent("VIDEO_STARTED")
            logEvent("FIRST_FRAME")
            reportStart()
            // Set before the first post, so the tick after 1000 ms measures from this point.
            startTime = SystemClock.elapsedRealtime()
            handler.postDelayed(timerRunnable, 1000L)
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
        }

    }

    inner class VideoPlayerListener2 : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Raw states 1 to 4 map to PlaybackState; any other value becomes UNKNOWN and is
            // ignored.
            when(when (playbackState) {
                2 -> PlaybackState.BUFFERING
                4 -> PlaybackState.ENDED
                1 -> PlaybackState.IDLE
                3 -> PlaybackState.READY
                else -> PlaybackState.UNKNOWN
            }) {
                PlaybackState.BUFFERING -> callback?.onBuffering()
                // ENDED goes through onPlaybackFinished instead of straight to the callback.
                PlaybackState.ENDED -> onPlaybackFinished()
                PlaybackState.IDLE -> callback?.onIdle()
                PlaybackState.READY -> callback?.onReady()
                else -> {
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            val logMessage = "Video did not complete due to error: $error"

            // With no callback set, the error is not reported.
            callback?.onError(error)
        }

    }
}
