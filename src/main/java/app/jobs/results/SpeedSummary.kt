package app.jobs.results

import app.measure.callback.JobResult

/**
 * Marks that a speed run took place; it carries nothing beyond the header.
 */
data class SpeedSummary(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long
) : JobResult()
