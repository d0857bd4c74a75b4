package sdk.mobile.core.data.repository

import app.measurement.model.PublicIp
import app.service.keyvalue.KeyValueStore
import app.storage.ConfigRepository
import app.storage.DeviceIpRepository
import org.json.JSONException
import org.json.JSONObject
import sdk.mobile.core.platform.ip.DeviceIpResolver

/**
 * Looks the public address up at the config's IP lookup URL, unless the config turns IP collection
 * off, and keeps the last one seen, in all and per connection type, in the key/value store.
 */
class DevicePublicIpRepository(
    private val configRepository: ConfigRepository,
    private val deviceIpResolver: DeviceIpResolver,
    private val keyValueStore: KeyValueStore
) : DeviceIpRepository {

    override fun getIpv4Address(): String? {
        val backgroundConfig = configRepository.getMeasurementConfig().backgroundConfig
        return if (backgroundConfig.ipCollectionEnabled) deviceIpResolver.publicIp(backgroundConfig.ipLookupUrl) else null
    }

    override fun getIpv6Address(): String? = deviceIpResolver.localIpv6()

    @Synchronized
    override fun savePublicIp(publicIp: PublicIp) {
        val ip = publicIp.ip ?: return
        keyValueStore.store(KEY_LAST, JSONObject().put("type", publicIp.networkConnectionType).put("ip", ip).put("time", publicIp.time).toString())
        val byType = readJson(KEY_BY_TYPE) ?: JSONObject()
        keyValueStore.store(KEY_BY_TYPE, byType.put(publicIp.networkConnectionType.toString(), ip).toString())
    }

    @Synchronized
    override fun clearPublicIp() {
        keyValueStore.remove(KEY_LAST)
        keyValueStore.remove(KEY_BY_TYPE)
    }

    override fun getLastPublicIp(): PublicIp? = readJson(KEY_LAST)?.let {
        PublicIp(it.optInt("type", -1), it.optString("ip"), it.optLong("time", -1L))
    }

    override fun getPublicIps(): String? = readJson(KEY_BY_TYPE)?.toString()

    private fun readJson(key: String): JSONObject? = try {
        keyValueStore.getString(key, null)?.let { JSONObject(it) }
    } catch (e: JSONException) {
        null
    }

    private companion object {
        const val KEY_LAST = "last_public_ip"
        const val KEY_BY_TYPE = "last_public_ips"
    }
}
