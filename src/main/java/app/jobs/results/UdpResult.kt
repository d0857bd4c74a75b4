package app.jobs.results

import app.measure.callback.JobResult

/**
 * The outcome of one UDP echo test: what was sent, at what rate, and the send and receive times.
 */
data class UdpResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val packetsSent: Int,
    val payloadSize: Int,
    val targetSendKbps: Int,
    val echoFactor: Float,
    val providerName: String?,
    val ip: String?,
    val host: String?,
    val sentTimes: String?,
    val receivedTimes: String?,
    val traffic: String?,
    val networkChanged: Boolean,
    val events: String?,
    val testName: String
) : JobResult()
