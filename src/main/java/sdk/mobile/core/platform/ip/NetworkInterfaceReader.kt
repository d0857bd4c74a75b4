package sdk.mobile.core.platform.ip

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

/**
 * Lists the addresses of the device's network interfaces that are up, loopback excluded.
 */
class NetworkInterfaceReader {

    fun addresses(): List<InetAddress> = try {
        // getNetworkInterfaces may return null when there are no interfaces, which becomes an
        // empty list.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
    } catch (e: SocketException) {
        // A failure to list interfaces means no addresses, not an error for the caller.
        emptyList()
    }
}
