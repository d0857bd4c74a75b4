package app.jobs.results

import app.measure.callback.JobResult

/**
 * The public IPv4 address and the local IPv6 addresses seen by one run; either may be unknown.
 */
data class NetworkIps(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val publicIp: String?,
    val localIps: String?
) : JobResult()
