package e.c.b.d.fiveg

import android.os.Build
import android.telephony.CellSignalStrengthNr
import android.telephony.ServiceState
import android.telephony.SignalStrength
import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import e.app.sdk.common.util.fiveg.FiveGFieldExtractor
import org.json.JSONObject

/**
 * Picks the NR (5G) state out of the service state with the config's pattern, and the NR signal
 * (SS-RSRP, SS-RSRQ, SS-SINR) out of the signal strength where Android lists it (API 29 on). The
 * result is a JSON object of what it found, or "" when it found nothing.
 */
class NrStateFieldExtractor(
    private val nrStateRegexMatcher: NrStateRegexMatcher,
    private val regex: String
) : FiveGFieldExtractor {

    private var nrState: Int? = null
    private var nrSignal: CellSignalStrengthNr? = null

    override fun onServiceStateChanged(serviceState: ServiceState?, phoneState: String?) {
        // Replaced on every change, so when the matcher gives null the earlier state is dropped,
        // not kept.
        nrState = nrStateRegexMatcher.matchNrState(serviceState, regex)
    }

    override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
        // getCellSignalStrengths(Class) exists only from API 29; below that the signal always
        // stays null.
        nrSignal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the first NR entry is kept; a null strength or an empty list gives null.
            signalStrength?.getCellSignalStrengths(CellSignalStrengthNr::class.java)?.firstOrNull()
        } else {
            null
        }
    }

    override fun getResultJson(): String {
        val json = JSONObject()
        nrState?.let { json.put("NR_STATE", it) }
        nrSignal?.let { json.put("NR_SS_RSRP", it.ssRsrp).put("NR_SS_RSRQ", it.ssRsrq).put("NR_SS_SINR", it.ssSinr) }
        return if (json.length() == 0) "" else json.toString()
    }
}
