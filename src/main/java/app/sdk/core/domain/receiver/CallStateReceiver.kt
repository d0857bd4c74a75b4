/*
 * Records the call state from system phone-state broadcasts into the shared holder, then notifies
 * it.
 */
package app.sdk.core.domain.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import app.sdk.core.PhoneCallState

/**
 * Keeps the call state of each phone-state broadcast in [phoneCallState].
 */
class CallStateReceiver(private val phoneCallState: PhoneCallState) : FilteredReceiver() {
    override fun intentFilter() = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the state extra is ignored: the last state stays, and no
        // notification is sent.
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        phoneCallState.callState = state
        phoneCallState.notifyTriggered()
    }
}
