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
import stub.speedtest.SpeedTestServerStub

@RunWith(RobolectricTestRunner::class)
class HeadlessVideoPlayerTest {

    private val server = SpeedTestServerStub(8_000_000L, 8_000_000L)

    @After
    fun stop() = server.close()

    @Test
    fun aResourceThePlayerCannotPlayEndsWithoutAResultAndFreesItsThread() {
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

        player.initialiseHeadlessPlayer(VideoResource("${server.baseUrl()}/download?bytes=4000", 1000L, VideoRoutine.DIRECT), Looper.getMainLooper())
        val thread = player.handlerThread!!
        player.play()
        thread.join(10_000L)

        assertNull(player.player)
        assertEquals(emptyList<VideoTestData>(), updates)
    }
}
