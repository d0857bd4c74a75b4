package app.sdk.core.common

import android.content.Context
import android.telephony.TelephonyManager
import app.sdk.engine.net.kit.telephony.TelephonyProvider

/** Gives the telephony manager to read from. */
class TelephonyHelper : TelephonyProvider {
    /**
     * Null when no context is given. The system service lookup can also answer null.
     */
    fun getTelephonyManager(context: Context?): TelephonyManager? =
        context?.getSystemService(TelephonyManager::class.java)
}
