/*
 * Two preset UDP test configurations, the second derived from the first.
 */
package app.measurement.model

object UdpTestConfigs {
    val DEFAULT_EC2 = UdpConfigItem(1, 64672, 200, 28,
            150, 27373, 24,
            "ec2_0-whatsapp-opus-24kbps", "udp-ec2.test-host.example")

    /**
     * Keeps every DEFAULT_EC2 value and changes only test name and host.
     */
    val DEFAULT_GCE = DEFAULT_EC2.copy(
            testName = "gce_0-whatsapp-opus-24kbps",
            url = "udp-gce.test-host.example")
}
