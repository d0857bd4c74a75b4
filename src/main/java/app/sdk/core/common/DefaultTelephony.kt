/*
 * A process-wide, replaceable telephony provider that defaults to a TelephonyHelper.
 */
package app.sdk.core.common

import app.sdk.engine.net.kit.telephony.TelephonyProvider

/** The process's telephony provider. */
object DefaultTelephony {
    @JvmField
    var provider: TelephonyProvider = TelephonyHelper()
}
