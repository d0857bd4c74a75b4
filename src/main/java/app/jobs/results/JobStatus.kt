package app.jobs.results

import app.measure.callback.JobResult

/**
 * What a job that measures nothing did, e.g. "CONNECTED". No storage or report mapper knows this
 * type, so it is neither kept nor uploaded: it only tells the task that the job is done.
 */
data class JobStatus(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val status: String
) : JobResult()
