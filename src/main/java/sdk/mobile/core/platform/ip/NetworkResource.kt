package sdk.mobile.core.platform.ip

import java.net.NetworkInterface

/**
 * Names the network interface a test runs over.
 */
class NetworkResource {

    /**
     * The first interface that is up and not loopback, or "" when there is none.
     */
    fun interfaceName(): String = try {
        // Takes the first match in enumeration order. Any failure gives "", the same as no
        // interface.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .firstOrNull { it.isUp && !it.isLoopback }?.name ?: ""
    } catch (e: Exception) {
        ""
    }
}
