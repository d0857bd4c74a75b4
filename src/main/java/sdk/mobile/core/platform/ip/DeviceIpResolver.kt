package sdk.mobile.core.platform.ip

import java.net.Inet6Address

/**
 * Finds the device's addresses: the public one through an echo service, the local IPv6 ones from
 * the network interfaces.
 */
class DeviceIpResolver(
    private val hostAddressReader: HostAddressReader,
    private val networkInterfaceReader: NetworkInterfaceReader
) {

    /**
     * What the echo service at lookupUrl answers, or null when it gives no address.
     */
    fun publicIp(lookupUrl: String): String? =
        hostAddressReader.read(lookupUrl)?.takeIf { answer -> answer.all { it.isLetterOrDigit() || it == '.' || it == ':' } }

    /**
     * The global and site-local IPv6 addresses, comma-separated, or null when there are none.
     * Link-local addresses are left out, as they mean nothing off the local link.
     */
    fun localIpv6(): String? = networkInterfaceReader.addresses()
        .filterIsInstance<Inet6Address>()
        .filter { !it.isLinkLocalAddress && !it.isLoopbackAddress }
        .joinToString(",") { it.hostAddress.substringBefore('%') }
        .ifEmpty { null }
}
