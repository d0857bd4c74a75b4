/*
 * Points HeadlessVideoPlayer at a path the local video stub does not serve. It then checks that
 * the player gives up quietly: its player is cleared, its handler thread ends, and the result
 * processor's listener hears nothing. The stub is closed after each test.
 */
package e.c.b.e.video

import android.os.Looper
import app.measure.sdk.common.event.recorder.EventRecorder
import app.storage.DateTimeRepository
import e.app.sdk.data.handler.HandlerFactory
import e.c.b.d.video.VideoPlayerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.mobile.core.data.host.AndroidIpHostDetector
import stub.video.VideoSourceStub

@RunWith(RobolectricTestRunner::class)
class HeadlessVideoPlayerTest {

    private val source = VideoSourceStub(25, 50)

    @After
    fun stop() = source.close()

    @Test
    fun aMissingVideoEndsWithoutAResultAndFreesItsThread() {
        val factory = VideoPlayerFactory(
            RuntimeEnvironment.getApplication(), DateTimeRepository(), EventRecorder(), HandlerFactory(), AndroidIpHostDetector()
        ) { it.run() }
        val processor = VideoTestResultProcessor()
        val updates = mutableListOf<VideoTestData>()
        processor.listener = object : VideoTestResultProcessor.VideoTestResultListener {
            override fun onVideoTestDataUpdated(videoTestData: VideoTestData) { updates.add(videoTestData) }
            override fun onVideoTestComplete(videoTestData: VideoTestData) { updates.add(videoTestData) }
            override fun onTimeout(videoTestData: VideoTestData) { updates.add(videoTestData) }
        }
        val player = HeadlessVideoPlayer(factory, processor)

        player.initialiseHeadlessPlayer(VideoResource("${source.url()}/missing", 1000L, VideoRoutine.DIRECT), Looper.getMainLooper())
        // The thread is captured before play(), so the test can wait for it even if the player
        // drops its reference.
        val thread = player.handlerThread!!
        player.play()
        // Advances the main looper in step with real time until the handler thread ends, for at
        // most one minute.
        VideoDevice.runClockUntil { !thread.isAlive }

        assertNull(player.player)
        // All three listener methods record into updates, so an empty list means no data update,
        // no completion and no timeout was reported.
        assertEquals(emptyList<VideoTestData>(), updates)
    }
}
