package app.measurement.model

import org.json.JSONObject

/**
 * 封装reflection配置的data class.
 */
data class ReflectionConfig(
    val reflection: JSONObject
)
