package e.c.a.t

import android.content.Context

/**
 * Start-up gates of the classic data-collection SDK. That SDK is switched off in this app:
 * isSwitchedOff() is always true, so its start-up and config retries stop before doing anything.
 */
object StartupGates {
    fun isSwitchedOff(): Boolean = true

    /**
     * Always false for any context, null included.
     */
    fun l(context: Context?): Boolean = false

    fun b() {
    }

    fun d(context: Context?): Any? = null
}
