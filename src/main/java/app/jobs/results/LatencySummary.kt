package app.jobs.results

import app.measure.callback.JobResult

/**
 * The latency points of one run, in the order they were measured.
 */
data class LatencySummary(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val unreliable: Int?,
    val events: String?,
    val results: List<HttpResult>
) : JobResult()
