/*
 * Plays one video test per task and turns the player's report into a VideoResultItem. execute
 * picks a test item by a weighted roll and resolves its URL by routine. It then starts either the
 * SDK's player or the headless player and blocks on a one-shot latch. The listener callbacks store
 * the latest VideoTestData, set the completed flag and release the latch. After the wait, execute
 * reports a result only when data exists and completed is true, and takes the timeout path
 * otherwise.
 */
package app.jobs

import android.os.Looper
import app.core.ApplicationFlags
import app.common.crash.CrashReporter
import app.jobs.results.VideoResultRecord
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.storage.SharedJobDataRepository
import e.c.b.e.video.HeadlessVideoPlayer
import e.c.b.e.video.VideoConfigItemComparator
import e.c.b.e.video.VideoResource
import e.c.b.e.video.VideoResourceFetcher
import e.c.b.e.video.VideoRoutine
import e.c.b.e.video.VideoTestData
import e.c.b.e.video.VideoTestResultProcessor
import java.util.Locale
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class VideoTestJob(
    private val videoResourceFetcher: VideoResourceFetcher,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val videoTestResultProcessor: VideoTestResultProcessor,
    private val headlessVideoPlayer: HeadlessVideoPlayer,
    private val crashReporter: CrashReporter,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory), VideoTestResultProcessor.VideoTestResultListener {

    private var videoTestResult: VideoTestData? = null
    /**
     * The count is one and never reset, so once released, any later await on this instance returns
     * at once.
     */
    private val completionLatch = CountDownLatch(1)
    private val jobName = JobType.NEW_VIDEO.name

    private var defaultStatus = "unknown"

    /**
     * Written by the callbacks and by cancel, and read by execute after the wait; only
     * onVideoTestComplete sets it true.
     */
    private val completed = AtomicBoolean(false)

    override fun getJobName(): String {
        return jobName
    }

    /**
     * Reports the error through handleTimeout first, then runs the base timeout, then releases the
     * latch so a blocked execute can go on.
     */
    override fun onTimeout(taskId: Long, taskName: String) {
        handleTimeout()
        super.onTimeout(taskId, taskName)
        closeLatch()
    }

    override fun onVideoTestComplete(videoTestData: VideoTestData) {
        completed.set(true)
        videoTestResult = videoTestData
        closeLatch()
    }

    override fun onVideoTestDataUpdated(videoTestData: VideoTestData) {
        videoTestResult = videoTestData
    }

    /**
     * Only records the data and releases the latch; the error is reported later by execute, which
     * sees completed false and calls the job-level onTimeout.
     */
    override fun onTimeout(videoTestData: VideoTestData) {
        completed.set(false)
        videoTestResult = videoTestData
        closeLatch()
    }

    override fun execute(
        taskId: Long,
        taskName: String,
        dataEndpoint: String,
        isStartup: Boolean
    ) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        // Set before the player starts, so callbacks from the start of the test reach this job.
        videoTestResultProcessor.listener = this

        val config = task.config

        val videoConfig = config.measurementConfig.videoConfig
        // The roll is in 1..100, and java.util.Random seeded with the task id gives the same roll
        // each time for the same task.
        val probability = Random(taskId).nextInt(100) + 1
        val sortedTests = videoConfig.tests.sortedWith(VideoConfigItemComparator())
        var lastProbability = 0
        // Probabilities become cumulative, so the first item at or above the roll is picked
        val sortedTestsWithAdjustedProbability = sortedTests.map {
            val adjustedProbability = it.copy(probability = it.probability + lastProbability)
            lastProbability = adjustedProbability.probability
            adjustedProbability
        }
        // Example: in sorted order, probabilities 20, 30 and 50 become 20, 50 and 100, so a roll
        // of 35 picks the second item. If the total stays under the roll, as with items summing to
        // 60 and a roll of 80, an item is picked at random.
        val videoConfigItem = sortedTestsWithAdjustedProbability.firstOrNull {
            probability <= it.probability
        } ?: sortedTestsWithAdjustedProbability.random()
        // Keeps the text after the first hyphen, so "a-b" gives "b"; with no hyphen, indexOf is -1
        // and the whole string is kept.
        val routineName = videoConfigItem.routine.substring(videoConfigItem.routine.indexOf("-") + 1)
        val videoRoutine = VideoRoutine.fromName(routineName.uppercase(Locale.UK))
        val videoUrl = when (videoRoutine) {
            VideoRoutine.DEFAULT -> videoResourceFetcher.youTubeUrlResourceFetcher.getVideoUrl(videoConfigItem)
            VideoRoutine.DIRECT -> videoConfigItem.resource
            else -> {
                videoResourceFetcher.crashReporter.reportError("Try to get unknown video routine resource - $videoConfigItem")
                videoConfigItem.resource
            }
        }
        val videoResource = VideoResource(
            videoUrl,
            videoConfig.testLength,
            videoRoutine
        )

        if (isUsingSdkPlayer()) {
            // If the player is gone by now, nothing is started and the wait below runs its full
            // length.
            ApplicationFlags.getInstance().videoPlayer?.let { videoPlayer ->
                videoPlayer.setVideoPlayerCallback(videoTestResultProcessor)
                videoPlayer.startTest(videoResource)
            }
        } else {
            val looper = Looper.myLooper() ?: run {
                Looper.prepare()
                Looper.myLooper()
            }

            if (looper == null) {
                crashReporter.reportError("[$taskName:$taskId] Prepared looper is null")
                // Returns before the wait, after onTimeout has reported the error.
                onTimeout(taskId, taskName)
                return
            }

            headlessVideoPlayer.apply {
                initialiseHeadlessPlayer(videoResource, looper)
                play()
            }
        }

        // Waits up to one and a half times the test length for the player to report back
        val testJobTimeout = videoConfig.testLength.toDouble()
        // testLength is read as milliseconds, so 10000 gives a wait of at most 15000 ms.
        completionLatch.await((testJobTimeout * 1.5).toLong(), TimeUnit.MILLISECONDS)

        super.onFinish(taskId, taskName)
        videoTestResultProcessor.listener = null
        ApplicationFlags.getInstance().videoPlayer?.setVideoPlayerCallback(null)

        val testResult = videoTestResult
        if (testResult != null && completed.get()) {
            val result = VideoResultRecord.VideoResultItem(
                this.jobId,
                taskId,
                taskName,
                jobName,
                this.dataEndpoint,
                testResult.timeOfResult,
                testResult.initialiseTime,
                testResult.firstFrameTime,
                -1,
                -1,
                -1,
                -1,
                testResult.events,
                "",
                testResult.platform.platformName,
                "",
                "",
                -1,
                false,
                "",
                false,
                testResult.host,
                testResult.ip,
                testResult.testDuration,
                -1,
                "-",
                -1,
                -1,
                "",
                -1,
                -1,
                -1.0,
                -1.0,
                -1.0,
                -1,
                -1,
                -1,
                "",
                -1,
                -1
            )
            sharedJobDataRepository.saveHost(taskId, testResult.host)
            sharedJobDataRepository.saveIp(taskId, testResult.ip)

            listener?.onResult(jobName, result)
        } else {
            // Covers both a missing result and a processor timeout; the error goes out through
            // handleTimeout.
            onTimeout(taskId, taskName)
        }
    }

    /**
     * Clears completed and cancels whichever player isUsingSdkPlayer picks now, using the same
     * test execute used to start one.
     */
    override fun cancel(taskId: Long, taskName: String) {
        super.cancel(taskId, taskName)
        completed.set(false)
        if (isUsingSdkPlayer()) {
            ApplicationFlags.getInstance().videoPlayer?.cancel()
        } else {
            headlessVideoPlayer.cancel()
        }
    }

    private fun closeLatch() {
        completionLatch.countDown()
    }

    private fun handleTimeout() {
        completed.set(false)
        listener?.onError(jobName, defaultStatus)
    }

    /**
     * True only for a startup run while ApplicationFlags holds a video player.
     */
    fun isUsingSdkPlayer(): Boolean {
        val videoPlayer = ApplicationFlags.getInstance().videoPlayer
        return isStartup && videoPlayer != null
    }
}
