package app.sdk.core

import android.telephony.TelephonyManager
import app.trigger.BaseObserver

/**
 * Defaults are the platform's idle and off-hook call state extras.
 */
class PhoneCallState (
    var idleState: String = TelephonyManager.EXTRA_STATE_IDLE,
    val offHookState: String = TelephonyManager.EXTRA_STATE_OFFHOOK
) : BaseObserver() {
    /** The call state of the last phone-state broadcast. */
    @Volatile
    var callState: String = idleState

    fun isOnCall() = callState == offHookState

}
