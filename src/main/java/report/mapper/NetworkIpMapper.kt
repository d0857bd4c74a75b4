package report.mapper

import app.jobs.results.NetworkIps
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

/**
 * Translate network IPs data into a key/value map.
 */
class NetworkIpMapper : Mapper {
    /**
     * The input must be a NetworkIps. Either key is omitted when its value is null, so the map can
     * come back empty.
     */
    override fun transform(input: Any): Any {
        val info = input as NetworkIps
        val obj = java.util.HashMap<String, Any?>()
        SdkUtils.putIfNotNull(obj, "PUBLIC_IP", info.publicIp)
        SdkUtils.putIfNotNull(obj, "LOCAL_IPS", info.localIps)
        return obj
    }
}
