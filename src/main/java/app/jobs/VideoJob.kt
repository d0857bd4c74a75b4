/*
 * Keeps only the config's tests whose routine resolves to DIRECT, picks one with a Random seeded
 * by the task id, streams it, and maps the measurement into a result. A run that fetched zero
 * bytes counts as failed and reports its error instead, falling back to ERROR_NO_VIDEO when the
 * measurement gives none.
 */
package app.jobs

import app.common.crash.CrashReporter
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.storage.DateTimeRepository
import app.storage.SharedJobDataRepository
import e.c.b.e.video.VideoRoutine
import java.util.Locale
import java.util.Random
import sdk.mobile.core.data.test.TestFactory
import sdk.mobile.core.platform.device.video.VideoMeasurementResultMapper

/**
 * Streams one of the config's directly hosted videos for the test length and reports how it was
 * delivered. The video is picked at random, repeatably for a task id.
 */
class VideoJob(
    private val testFactory: TestFactory,
    private val videoMeasurementResultMapper: VideoMeasurementResultMapper,
    private val dateTimeRepository: DateTimeRepository,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val crashReporter: CrashReporter,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    private val jobName = JobType.VIDEO.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val config = task.config.measurementConfig.videoConfig
        val hosted = config.tests.filter { routineOf(it.routine) == VideoRoutine.DIRECT }
        if (hosted.isEmpty()) {
            super.onFinish(taskId, taskName)
            listener?.onError(jobName, ERROR_NO_VIDEO)
            return
        }
        // Seeding with taskId makes the pick repeat for the same task id and the same list; with
        // four hosted videos, for example, the index is one of 0 to 3.
        val item = hosted[Random(taskId).nextInt(hosted.size)]
        val measurement = testFactory.video(item.resource, config.testLength, TIMEOUT_MS)
        // The job is finished before the outcome is checked, so both the error and the result are
        // sent after onFinish.
        super.onFinish(taskId, taskName)
        if (measurement.bytes == 0L) {
            crashReporter.log("[$taskName:$taskId] video ${item.resource} not fetched: ${measurement.error}")
            listener?.onError(jobName, measurement.error ?: ERROR_NO_VIDEO)
            return
        }
        val result = videoMeasurementResultMapper.map(
            measurement, jobId, taskId, taskName, jobName, this.dataEndpoint, dateTimeRepository.currentTimeMillis(),
            routineOf(item.routine).platformName, item.quality, false
        )
        sharedJobDataRepository.saveHost(taskId, measurement.host)
        sharedJobDataRepository.saveIp(taskId, measurement.ip)
        listener?.onResult(jobName, result)
    }

    /**
     * Takes the text after the first hyphen, or the whole string when there is none, and
     * uppercases it with a fixed locale so that the device's language cannot change the letters;
     * video-direct becomes DIRECT.
     */
    private fun routineOf(routine: String): VideoRoutine =
        VideoRoutine.fromName(routine.substring(routine.indexOf("-") + 1).uppercase(Locale.UK))

    private companion object {
        const val ERROR_NO_VIDEO = "NO_VIDEO"
        const val TIMEOUT_MS = 10000
    }
}
