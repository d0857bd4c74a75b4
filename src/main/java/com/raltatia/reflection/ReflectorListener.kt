package com.raltatia.reflection

import org.json.JSONObject

/**
 * What a reflection run reports: the collected values, or the status that stopped it.
 */
interface ReflectorListener {
    fun onReflectionCompleted(result: JSONObject)

    fun onReflectionFailed(status: ReflectionStatus)

    enum class ReflectionStatus {
        CONFIGURATION_NOT_PROVIDED,
        LIBRARY_NOT_AVAILABLE
    }
}
