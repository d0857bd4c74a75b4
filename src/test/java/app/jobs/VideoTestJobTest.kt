/*
 * Plays a hosted video from a local source through the SDK's real task executor and checks the
 * stored result. The player uses an installed VP8 decoder and a driven clock, and test-only
 * proxies stand in for the scheduler callback and config repository. The test advances the clock
 * until a success or failure callback arrives, then compares the stored result's events, timings
 * and identity fields.
 */
package app.jobs

import app.core.ApplicationFlags
import app.jobs.results.VideoResultRecord
import app.measurement.model.Config
import app.measurement.model.MeasurementConfig
import app.measurement.model.VideoConfigItem
import app.storage.ConfigRepository
import app.task.scheduler.TaskScheduler
import app.task.scheduler.TestTasks
import e.c.b.e.video.VideoDevice
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.video.VideoSourceStub
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class VideoTestJobTest {

    private val source = VideoSourceStub(25, 50)

    @After
    fun stop() = source.close()

    /**
     * With no surface of its own the headless player's frames are decoded and dropped, so no first
     * frame is rendered and the two-second video plays to its end well within the test length.
     */
    @Test
    fun theTaskExecutorPlaysAHostedVideoToItsEndAndStoresTheResult() {
        // The decoder is installed before any playback starts, so the player can decode the
        // source's frames.
        VideoDevice.installVp8Decoder()
        // Attaching the application gives ApplicationFlags what it needs for the job factory,
        // result repository and task executor used below.
        ApplicationFlags.attach(RuntimeEnvironment.getApplication())
        val item = VideoConfigItem(100, "SD", source.url(), "ExoPlayer-hosted")
        val config = MeasurementConfig.createDefault().let {
            // The 20,000 test length is far longer than the video, so playback should end on its
            // own, not be cut off.
            Config("", 3, 4, "hash-1", "cohort-1", it.copy(videoConfig = it.videoConfig.copy(testLength = 20_000, tests = listOf(item))))
        }
        val ends = mutableListOf<String>()
        // Only the two end callbacks are recorded. The list is locked because the executor's
        // callback and the polling below can run on different threads.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TaskScheduler.Callback::class.java)) { _, method, _ ->
            if (method.name == "onTaskSuccess" || method.name == "onTaskFailed") synchronized(ends) { ends += method.name }
            null
        } as TaskScheduler.Callback
        // Every call on this repository, whatever its method or arguments, returns the same
        // config.
        val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConfigRepository::class.java)) { _, _, _ -> config } as ConfigRepository
        // The task id 7 is the id the stored result is looked up by at the end.
        val task = TestTasks.task("video", 7L).copy(
            jobs = listOf(JobFactory(ApplicationFlags).createJobByName("NEW_VIDEO")!!),
            jobResultRepository = ApplicationFlags.jobResultRepository, configRepository = repository
        ).apply { schedulerListener = listener }

        ApplicationFlags.taskExecutor().start(task, false)
        // Drives the video clock until an end callback has been recorded; the loop stops as soon
        // as the list is not empty.
        VideoDevice.runClockUntil { synchronized(ends) { ends.isNotEmpty() } }

        assertEquals(listOf("onTaskSuccess"), ends)
        // Every one of the source's 50 frames was decoded.
        assertEquals(50, VideoDevice.decodedFrames.get())
        val result = ApplicationFlags.jobResultRepository.getResults(listOf(7L)).single() as VideoResultRecord.VideoResultItem
        val events = JSONArray(result.events).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        assertEquals(listOf("VIDEO_INITIALISING", "VIDEO_PREPARED", "VIDEO_FINISHED"), events.map { it.getString("name") })
        // Dropping the initialising event leaves the prepared and finished times, in that order.
        val (prepared, finished) = events.drop(1).map { it.getLong("time") }
        // Initialisation must end by the prepared time, playback must span at least 2,000 ms, and
        // the test must end after finishing but before the 20,000 test length.
        assertTrue("$result", result.initialisationTime in 0..prepared && finished - prepared >= 2000 && result.testDuration in finished..19_999)
        assertEquals(listOf("NEW_VIDEO", "HOSTED", "127.0.0.1"), listOf(result.jobType, result.platformTested, result.ip))
    }
}
