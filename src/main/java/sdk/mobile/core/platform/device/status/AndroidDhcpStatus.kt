package sdk.mobile.core.platform.device.status

import android.net.wifi.WifiManager
import app.core.sdk.data.jobs.result.DhcpInfo
import app.sdk.core.domain.permission.PermissionSource

/**
 * Reads what DHCP gave the Wi-Fi connection. The addresses are reported only with location
 * permission, like the network's other identifying details.
 */
class AndroidDhcpStatus(private val wifiManager: WifiManager, private val permissionSource: PermissionSource) {

    /**
     * Null while Wi-Fi has no DHCP lease.
     */
    @Suppress("DEPRECATION")
    fun read(): DhcpInfo? {
        // An ipAddress of 0 means no lease. Without location permission the whole record is
        // withheld, not just some fields.
        val dhcp = wifiManager.dhcpInfo ?: return null
        if (dhcp.ipAddress == 0 || !permissionSource.hasLocationPermission()) {
            return null
        }
        // Every address goes through ipv4, so a zero field, such as an unset second DNS, becomes
        // null.
        return DhcpInfo(
            dns1 = ipv4(dhcp.dns1),
            dns2 = ipv4(dhcp.dns2),
            gateway = ipv4(dhcp.gateway),
            ip = ipv4(dhcp.ipAddress),
            leaseDuration = dhcp.leaseDuration,
            netmask = ipv4(dhcp.netmask),
            serverAddr = ipv4(dhcp.serverAddress)
        )
    }
}
