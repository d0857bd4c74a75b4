package sdk.mobile.core.data.test

/**
 * One UDP echo test: for each packet its send time and the time its first echo came back (-1 when
 * none did), both in milliseconds from the start of the test.
 */
data class UdpMeasurement(
    val host: String,
    val ip: String,
    val packetsSent: Int,
    val sentTimes: List<Long>,
    val receivedTimes: List<Long>
) {
    /**
     * Only packets whose echo came back count here, since lost packets carry -1 in receivedTimes.
     */
    val packetsReceived: Int
        get() = receivedTimes.count { it >= 0 }
}
