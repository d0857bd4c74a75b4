/*
 * Stand-in for the reflection library, which no registry here serves: it reads the values a
 * ReflectionConfig names through Java reflection on this device.
 */
package com.raltatia.reflection

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Reflection {

    /**
     * Reads every entry of [config] and reports {"<entry>": {"<member>": value}} once all are read;
     * an entry or member that cannot be read holds {"ERROR": "<exception>"} instead. A config
     * without entries is reported as CONFIGURATION_NOT_PROVIDED.
     */
    fun collect(context: Context, config: ReflectionConfig, listener: ReflectorListener) {
        if (config.entries.length() == 0) {
            listener.onReflectionFailed(ReflectorListener.ReflectionStatus.CONFIGURATION_NOT_PROVIDED)
            return
        }
        val result = JSONObject()
        for (entry in config.entries.keys()) {
            result.put(entry, read { readEntry(context, entry, config.entries.getJSONArray(entry)) })
        }
        listener.onReflectionCompleted(result)
    }

    private fun readEntry(context: Context, entry: String, members: JSONArray): JSONObject {
        val service: Any? = context.getSystemService(entry)
        val type = service?.javaClass ?: Class.forName(entry)
        val values = JSONObject()
        for (i in 0 until members.length()) {
            val member = members.getString(i)
            values.put(member, read {
                val value = if (member.endsWith("()")) {
                    type.getMethod(member.removeSuffix("()")).invoke(service)
                } else {
                    type.getField(member).get(service)
                }
                JSONObject.wrap(value) ?: value.toString()
            })
        }
        return values
    }

    private fun read(value: () -> Any): Any = try {
        value()
    } catch (e: Exception) {
        JSONObject().put("ERROR", (e.cause ?: e).toString())
    }
}
