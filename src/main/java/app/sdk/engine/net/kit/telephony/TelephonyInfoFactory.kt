/*
 * Gives speed test tasks their TelephonyInfo through one static create function.
 */
package app.sdk.engine.net.kit.telephony

import android.telephony.TelephonyManager

object TelephonyInfoFactory {
    @JvmStatic
    fun create(telephonyManager: TelephonyManager?, mode: Int, flags: Int) = TelephonyInfo()
}
