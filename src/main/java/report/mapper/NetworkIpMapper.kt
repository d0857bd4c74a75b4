/*
 * Copies the public IP and the local IPs of a NetworkIps into a HashMap under PUBLIC_IP and
 * LOCAL_IPS, both through SdkUtils.putIfNotNull. Any other input type fails the cast.
 */
package report.mapper

import app.jobs.results.NetworkIps
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

/**
 * Translate network IPs data into a key/value map.
 */
class NetworkIpMapper : Mapper {
    override fun transform(input: Any): Any {
        val info = input as NetworkIps
        val fields = java.util.HashMap<String, Any?>()
        SdkUtils.putIfNotNull(fields, "PUBLIC_IP", info.publicIp)
        SdkUtils.putIfNotNull(fields, "LOCAL_IPS", info.localIps)
        return fields
    }
}
