package com.measurement.sdk.core.reflection

import android.content.Context
import app.measurement.model.ReflectionConfig
import com.raltatia.reflection.Reflection
import com.raltatia.reflection.ReflectorListener

/**
 * Runs the vendor's reflection library over the config's entries; the library reports to the
 * listener.
 */
class ReflectionRunner(
    private val context: Context,
    private val config: ReflectionConfig,
    private val listener: ReflectorListener
) {
    fun run() {
        // Wraps config.reflection in the library's own ReflectionConfig type; the app model of the
        // same name is not what collect takes.
        Reflection.collect(context, com.raltatia.reflection.ReflectionConfig(config.reflection), listener)
    }
}
