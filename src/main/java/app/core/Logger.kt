package app.core

import android.util.Log

/**
 * Debug log of the SDK under one tag.
 */
class Logger(private val tag: String) {
    fun d(message: String) {
        // Debug level only, always under the tag given at construction.
        Log.d(tag, message)
    }
}
