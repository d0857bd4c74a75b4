package sdk.mobile.core.platform.device.status

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.location.LocationManager
import android.os.PowerManager
import androidx.core.location.LocationManagerCompat
import app.core.DeviceSdk
import app.core.sdk.data.jobs.result.AppStandbyInfo

/**
 * How the system treats this app and the device: app standby, doze, power saving, whether the
 * app's process is in the foreground, and whether location is on.
 */
class AndroidSystemStatus(private val context: Context, private val deviceSdk: DeviceSdk) {

    /**
     * What an older Android does not report stays null.
     */
    @SuppressLint("NewApi")
    fun appStandby(): AppStandbyInfo {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val usageStats = if (deviceSdk.isAtLeastMarshmallow) context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager? else null
        // getMyMemoryState fills the info for this process. A lower importance value means more
        // important, so anything at or below FOREGROUND counts as foreground.
        val process = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        // isAppInactive and isDeviceIdle need Marshmallow, and the bucket needs Pie. Below those
        // levels they stay null.
        return AppStandbyInfo(
            isAppInactive = usageStats?.isAppInactive(context.packageName),
            foregroundAppProcess = process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
            isDeviceIdle = if (deviceSdk.isAtLeastMarshmallow) powerManager?.isDeviceIdleMode else null,
            isPowerSaveMode = powerManager?.isPowerSaveMode,
            bucket = if (deviceSdk.isAtLeastPie) usageStats?.appStandbyBucket else null
        )
    }

    /**
     * Null only when there is no location service. LocationManagerCompat also answers on versions
     * without isLocationEnabled.
     */
    fun isLocationEnabled(): Boolean? =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.let { LocationManagerCompat.isLocationEnabled(it) }
}
