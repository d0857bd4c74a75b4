package app.sdk.core.data.telephony

import android.util.Log

/**
 * Debug log of the telephony readers.
 */
object InAppLogger {
    private const val TAG = "Telephony"

    /**
     * Every message goes under the one tag, so logcat can be filtered by Telephony.
     */
    fun d(message: String) {
        Log.d(TAG, message)
    }
}
