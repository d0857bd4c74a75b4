/*
 * Runs a playback test. startTest resolves the video's host on the executor while the timer
 * handler's thread builds a muted ExoPlayer for the resource URL and starts it. Player state
 * changes are forwarded to the callback. The first rendered frame records the start time and
 * schedules timeoutRunnable. The end of the media goes through stopTest, which releases the player
 * before finishTest. Player errors release the player and reach onError without finishTest.
 */
package e.c.b.d.video

import android.content.Context
import android.os.Handler
import android.net.Uri
import android.os.SystemClock
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import app.measure.sdk.common.event.recorder.EventRecorder
import app.net.probe.HostResolver
import app.storage.DateTimeRepository
import e.app.sdk.core.video.PlaybackState
import e.c.b.e.video.VideoResource
import e.c.b.e.video.VideoTestLogger
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import java.util.concurrent.Executor

internal class VideoPlayer(
    private val context: Context,
    dateTimeRepository: DateTimeRepository,
    eventRecorder: EventRecorder,
    timerHandler: Handler,
    ipHostDetector: HostResolver,
    executor: Executor
) : VideoTestLogger<SimpleExoPlayer>(dateTimeRepository, eventRecorder, timerHandler, ipHostDetector,
    executor
) {
    /**
     * Set in preparePlayer and cleared in releasePlayer, both on the timer handler's looper.
     */
    private var mediaSource: MediaSource? = null
    private var simplePlayer: SimpleExoPlayer? = null
    private val playerListener = PlayerEventListener()
    private val renderListener = FirstFrameListener()

    /**
     * Builds the player on the timer handler's looper and starts playing [videoResource] muted; the
     * test stops [timeoutMillis] after the first frame, at the end of the media or on an error.
     */
    fun startTest() {
        // Without a videoResource nothing happens and no callback fires.
        val resource = videoResource ?: return
        // Taken before posting, so initialiseTime also counts the wait in the handler's queue.
        creationTime = SystemClock.elapsedRealtime()
        timeoutMillis = resource.testLengthInMillis
        addEvent("VIDEO_INITIALISING")
        // The host lookup runs alongside player preparation. A URL without a host is passed on as
        // an empty name.
        executor.execute { hostResult = ipHostDetector.resolve(Uri.parse(resource.url).host ?: "") }
        timerHandler.post { preparePlayer(resource) }
    }

    private fun preparePlayer(resource: VideoResource) {
        try {
            // setLooper puts the player's listener calls on the timer handler's thread, the same
            // thread as timeoutRunnable and releasePlayer.
            val player = SimpleExoPlayer.Builder(context).setLooper(timerHandler.looper).build()
            val source = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, USER_AGENT))
                .createMediaSource(MediaItem.fromUri(resource.url))
            // Stored before prepare so releasePlayer can find them if an error or stop follows.
            simplePlayer = player
            mediaSource = source
            player.addListener(playerListener)
            player.addVideoListener(renderListener)
            player.volume = 0f
            player.setMediaSource(source)
            player.prepare()
            // For example, creation at 1000 ms and preparation done at 1350 ms give 350 ms.
            initialiseTime = SystemClock.elapsedRealtime() - creationTime
            frameStartTime = SystemClock.elapsedRealtime()
            addEvent("VIDEO_PREPARED")
            // Playback is requested last, after the listeners are attached and the prepare call is
            // made.
            player.playWhenReady = true
        } catch (e: Exception) {
            callback?.onError(e)
        } catch (e: LinkageError) {
            // A media format whose ExoPlayer module is not on the classpath.
            callback?.onError(IllegalStateException("The player cannot be built: $e", e))
        }
    }

    /**
     * Runs on the player's looper: releases the player, then reports the finished test.
     */
    override fun stopTest() {
        releasePlayer()
        finishTest()
    }

    private fun releasePlayer() {
        // Cancels a pending timeoutRunnable so it cannot fire after release. Nulling the fields
        // makes a second call leave the player untouched.
        timerHandler.removeCallbacks(timeoutRunnable)
        simplePlayer?.release()
        simplePlayer = null
        mediaSource = null
    }

    /**
     * onRenderedFirstFrame() logs the start events, reports the start and begins the playback timer.
     */
    inner class FirstFrameListener : VideoListener {
        override fun onRenderedFirstFrame() {
            addEvent("VIDEO_STARTED")
            addEvent("FIRST_FRAME")
            callback?.onStart()
            startTime = SystemClock.elapsedRealtime()
            // The first timeoutRunnable run comes 1000 ms after the first frame.
            timerHandler.postDelayed(timeoutRunnable, 1000L)
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
        }

    }

    inner class PlayerEventListener : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The inner when maps ExoPlayer's state integers to PlaybackState, and the outer one
            // dispatches on it. UNKNOWN is ignored.
            when(when (playbackState) {
                Player.STATE_BUFFERING -> PlaybackState.BUFFERING
                Player.STATE_ENDED -> PlaybackState.ENDED
                Player.STATE_IDLE -> PlaybackState.IDLE
                Player.STATE_READY -> PlaybackState.READY
                else -> PlaybackState.UNKNOWN
            }) {
                PlaybackState.BUFFERING -> callback?.onBuffering()
                // ENDED goes through stopTest instead of straight to the callback.
                PlaybackState.ENDED -> stopTest()
                PlaybackState.IDLE -> callback?.onIdle()
                PlaybackState.READY -> callback?.onReady()
                else -> {
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // Released before the callback hears of the error. finishTest is not called on this
            // path.
            releasePlayer()

            callback?.onError(error)
        }

    }

    private companion object {
        /**
         * Passed to DefaultDataSourceFactory as the user agent for fetching the media.
         */
        const val USER_AGENT = "VideoTest"
    }
}
