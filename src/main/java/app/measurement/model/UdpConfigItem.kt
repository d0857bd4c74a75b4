/*
 * Parameters for one UDP test; positional construction must follow this exact field order.
 */
package app.measurement.model

data class UdpConfigItem(
    val echoFactor: Int,
    val localPort: Int,
    val numberPacketsToSend: Int,
    val packetHeaderSizeBytes: Int,
    val payloadLengthBytes: Int,
    val remotePort: Int,
    val targetSendRateKbps: Int,
    val testName: String,
    val url: String
)
