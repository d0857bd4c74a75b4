/*
 * Flattens a UdpResult into UDP_-prefixed report fields that ReportBuilder merges into a row.
 */
package report.mapper

import app.jobs.results.UdpResult
import app.result.json.Mapper
import app.sdk.util.putIfNotNull
import kotlin.math.roundToLong

class UdpResultMapper : Mapper<UdpResult, Map<String, Any?>> {

    override fun map(input: UdpResult) = hashMapOf<String, Any?>().apply {

        // roundToLong rounds to the nearest whole number, so 2.5 becomes 3. It throws
        // IllegalArgumentException for NaN.
        put("UDP_ECHO_FACTOR", input.echoFactor.roundToLong()) // Do we have to round this value?
        putIfNotNull("UDP_EVENTS", input.events)
        putIfNotNull("UDP_HOST", input.host)
        putIfNotNull("UDP_IP", input.ip)
        // The boolean flag is sent as 1 or 0 rather than true or false.
        put("UDP_NETWORK_CHANGED", if (input.networkChanged) 1 else 0)
        put("UDP_PACKETS_SENT", input.packetsSent)
        put("UDP_PAYLOAD_SIZE", input.payloadSize)
        putIfNotNull("UDP_RECEIVED_TIMES", input.receivedTimes)
        putIfNotNull("UDP_SENT_TIMES", input.sentTimes)
        put("UDP_TARGET_SEND_KBPS", input.targetSendKbps)
        put("UDP_TEST_NAME", input.testName)
    }
}
