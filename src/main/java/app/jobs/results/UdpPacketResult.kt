package app.jobs.results

import app.measure.callback.JobResult

/**
 * One UDP packet sent, or its echo received, during a UDP test.
 */
class UdpPacketResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val isSendingResult: Boolean,
    val payloadLength: Int,
    val echoFactor: Int,
    val sequenceNumber: Int,
    val echoSequenceNumber: Int,
    val elapsedSendTime: Long,
    val elapsedReceivedTime: Long,
    val sendTime: Long,
    val testId: ByteArray,
    val url: String,
    val testName: String
) : JobResult()
