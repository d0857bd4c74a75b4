package app.jobs.results

import app.measure.callback.JobResult

/**
 * Results reported as one: the i-th item of the group fills the i-th report row of its task.
 */
data class ResultGroup(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val results: List<JobResult>
) : JobResult()
