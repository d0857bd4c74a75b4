package sdk.mobile.core.platform.device.status

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.core.sdk.data.jobs.result.BatteryInfo

/**
 * Reads the battery from the last battery broadcast, which the system keeps (sticky).
 */
class AndroidBatteryStatus(private val context: Context) {

    /**
     * Null until the system has sent a battery broadcast; an extra the broadcast lacks is null.
     */
    fun read(): BatteryInfo? {
        // A null receiver only returns the sticky broadcast. Nothing is registered, so nothing
        // needs unregistering.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        // hasExtra makes an absent extra null instead of getIntExtra's -1 default.
        fun int(name: String): Int? = if (intent.hasExtra(name)) intent.getIntExtra(name, -1) else null
        return BatteryInfo(
            level = int(BatteryManager.EXTRA_LEVEL),
            scale = int(BatteryManager.EXTRA_SCALE),
            health = int(BatteryManager.EXTRA_HEALTH),
            plugged = int(BatteryManager.EXTRA_PLUGGED),
            status = int(BatteryManager.EXTRA_STATUS),
            tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY),
            temp = int(BatteryManager.EXTRA_TEMPERATURE),
            volt = int(BatteryManager.EXTRA_VOLTAGE),
            present = if (intent.hasExtra(BatteryManager.EXTRA_PRESENT)) intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) else null
        )
    }
}
