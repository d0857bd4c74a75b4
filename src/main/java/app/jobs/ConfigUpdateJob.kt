/*
 * Runs one config fetch as a job and reports its outcome to the job's listener. execute calls
 * Job.execute first, then calls onFinish once the fetch has returned, and only after that maps the
 * outcome. Success and NotModified become a JobStatus result, while null and any other outcome
 * become an error.
 */
package app.jobs

import app.jobs.results.JobStatus
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.net.probe.FetchResult
import app.storage.DateTimeRepository
import sdk.mobile.core.domain.ConfigUpdater

/**
 * Fetches the SDK config from the backend; the scheduler takes a new one from there.
 */
class ConfigUpdateJob(
    private val configUpdater: ConfigUpdater,
    private val dateTimeRepository: DateTimeRepository,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    override fun getJobName(): String = JobType.CONFIG_UPDATE.name

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val outcome = configUpdater.update()
        super.onFinish(taskId, taskName)
        // A null outcome is reported as NO_API_SECRET, and any other FetchResult is reported by
        // its class's simple name.
        when (outcome) {
            is FetchResult.Success -> done(taskName, dataEndpoint, "CONFIG_FETCHED")
            FetchResult.NotModified -> done(taskName, dataEndpoint, "CONFIG_NOT_MODIFIED")
            null -> listener?.onError(jobName, "NO_API_SECRET")
            else -> listener?.onError(jobName, outcome.javaClass.simpleName)
        }
    }

    /**
     * The status is stamped with dateTimeRepository's current time. With no listener set, nothing
     * is reported.
     */
    private fun done(taskName: String, dataEndpoint: String, status: String) {
        listener?.onResult(jobName, JobStatus(jobId, taskId, taskName, jobName, dataEndpoint, dateTimeRepository.currentTimeMillis(), status))
    }
}
