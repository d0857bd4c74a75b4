package app.sdk.core.data.telephony

import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength

/**
 * Keeps the last service state and signal strength the telephony service reported; both stay null
 * until the listener is registered and told of one.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class SdkListener : PhoneStateListener() {
    /**
     * Volatile, so readers on other threads see the latest value from a callback.
     */
    @Volatile
    var serviceState: ServiceState? = null
        private set

    @Volatile
    var signalStrength: SignalStrength? = null
        private set

    /**
     * A null from the service replaces the last known state.
     */
    override fun onServiceStateChanged(serviceState: ServiceState?) {
        this.serviceState = serviceState
    }

    override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
        this.signalStrength = signalStrength
    }
}
