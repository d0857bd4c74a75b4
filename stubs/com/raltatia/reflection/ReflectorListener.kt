/*
 * Stand-in for the reflection library's listener (see Reflection).
 */
package com.raltatia.reflection

import org.json.JSONObject

/**
 * What a reflection run reports: the collected values, or the status that stopped it.
 */
interface ReflectorListener {
    fun onReflectionCompleted(result: JSONObject)

    fun onReflectionFailed(status: ReflectionStatus)

    enum class ReflectionStatus {
        CONFIGURATION_NOT_PROVIDED
    }
}
