package e.c.a.t

import android.content.Context
import android.telephony.TelephonyManager

/** Gives the telephony manager to read from. */
interface c_2 {
    fun d(context: Context?): TelephonyManager?
}
