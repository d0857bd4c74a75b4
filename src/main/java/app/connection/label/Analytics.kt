package app.connection.label

import android.util.Log

/**
 * Records what the user does; events go to the log.
 */
object Analytics {

    private const val TAG = "Analytics"

    @JvmStatic
    fun trackEvent(category: String, action: String, label: String) {
        // The parts are joined with " / ", so an empty label still leaves its separator.
        Log.i(TAG, "$category / $action / $label")
    }
}
