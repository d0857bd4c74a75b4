package app.jobs.results

import app.measure.callback.JobResult
import org.json.JSONArray

/**
 * The hops and events of one traceroute, the endpoint traced and the address it resolved to.
 */
data class TracerouteResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val hops: JSONArray?,
    val events: JSONArray?,
    val endpoint: String?,
    val ipAddress: String?
) : JobResult()
