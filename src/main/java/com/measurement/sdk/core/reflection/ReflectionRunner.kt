package com.measurement.sdk.core.reflection

import android.content.Context
import app.measurement.model.ReflectionConfig
import com.raltatia.reflection.ReflectorListener

/**
 * Runs the vendor's reflection library over the config. The library is not part of this build,
 * so a run reports LIBRARY_NOT_AVAILABLE.
 */
class ReflectionRunner(
    private val context: Context,
    private val config: ReflectionConfig,
    private val listener: ReflectorListener
) {
    fun run() {
        listener.onReflectionFailed(ReflectorListener.ReflectionStatus.LIBRARY_NOT_AVAILABLE)
    }
}
