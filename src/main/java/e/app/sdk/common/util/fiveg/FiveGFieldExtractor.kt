package e.app.sdk.common.util.fiveg

import android.telephony.ServiceState
import android.telephony.SignalStrength

/**
 * Picks 5G fields out of the telephony state it is given and writes them as JSON.
 */
interface FiveGFieldExtractor {
    fun onServiceStateChanged(serviceState: ServiceState?, phoneState: String?)

    fun onSignalStrengthsChanged(signalStrength: SignalStrength?)

    /**
     * Implementations may return an empty string rather than "{}" when nothing was found.
     */
    fun getResultJson(): String
}
