package sdk.mobile.core.data.reflection

import android.annotation.SuppressLint
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellSignalStrengthLte
import android.telephony.SignalStrength
import app.core.sdk.data.jobs.result.LteSignalInfo

/**
 * Reads the LTE signal (RSRP, RSRQ, RSSNR, CQI) from a SignalStrength: from its LTE part where
 * Android lists the parts (API 29 on), otherwise from the hidden getLte* methods of older versions.
 */
class LteReflectionCollectorFactory(private val reflector: Reflector) {

    /**
     * Null without a signal strength or when none of the four values can be read; a value the
     * device does not know (CellInfo.UNAVAILABLE) is null.
     */
    @SuppressLint("NewApi")
    fun collect(signalStrength: SignalStrength?): LteSignalInfo? {
        signalStrength ?: return null
        val lte = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            signalStrength.getCellSignalStrengths(CellSignalStrengthLte::class.java).firstOrNull() ?: return null
        } else {
            signalStrength
        }
        val prefix = if (lte is CellSignalStrengthLte) "get" else "getLte"
        fun read(name: String): Int? = (reflector.call(lte, prefix + name) as? Int)?.takeIf { it != CellInfo.UNAVAILABLE }
        val info = LteSignalInfo(read("Rsrp"), read("Rsrq"), read("Rssnr"), read("Cqi"))
        return if (info == LteSignalInfo()) null else info
    }
}
