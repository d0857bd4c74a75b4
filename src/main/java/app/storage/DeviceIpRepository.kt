package app.storage

import app.measurement.model.PublicIp

/**
 * The device's public IPv4 address as an echo service sees it, its local IPv6 addresses, and the
 * last public address kept for the telemetry reports.
 */
interface DeviceIpRepository {
    /**
     * The address an echo service sees. Null when none is known.
     */
    fun getIpv4Address(): String?

    fun getIpv6Address(): String?

    fun savePublicIp(publicIp: PublicIp)

    /**
     * Affects the saved records read by getLastPublicIp and getPublicIps.
     */
    fun clearPublicIp()

    /**
     * The last saved record, or null when none is kept.
     */
    fun getLastPublicIp(): PublicIp?

    /**
     * The last saved address of each connection type, as a JSON object keyed by the type; null
     * when none is kept.
     */
    fun getPublicIps(): String?
}
