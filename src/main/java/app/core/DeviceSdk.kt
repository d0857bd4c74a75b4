package app.core

import android.os.Build

/**
 * sdkVersion defaults to the device API level but can be passed in. release always reads the
 * device value.
 */
class DeviceSdk(val sdkVersion: Int = Build.VERSION.SDK_INT) {
    val release: String
        get() = Build.VERSION.RELEASE

    val isAtLeastJellyBeanMr1: Boolean
        get() = sdkVersion >= 17

    val isAtLeastJellyBeanMr2: Boolean
        get() = sdkVersion >= 18

    val isAtLeastLollipop: Boolean
        get() = sdkVersion >= 21

    val isAtLeastMarshmallow: Boolean
        get() = sdkVersion >= 23

    val isAtLeastNougat: Boolean
        get() = sdkVersion >= 24

    val isAtLeastOreo: Boolean
        get() = sdkVersion >= 26

    val isAtLeastPie: Boolean
        get() = sdkVersion >= 28

    val isAtLeastQ: Boolean
        get() = sdkVersion >= 29

    val isAtLeastR: Boolean
        get() = sdkVersion >= 30

    fun isApi17OrAbove(): Boolean = sdkVersion >= 17

    fun isApi18OrAbove(): Boolean = sdkVersion >= 18

    fun isApi24OrAbove(): Boolean = sdkVersion >= 24

    fun isApi26OrAbove(): Boolean = sdkVersion >= 26

    fun isApi29OrAbove(): Boolean = sdkVersion >= 29

    fun isApi30OrAbove(): Boolean = sdkVersion >= 30

    /** ConnectivityManager.getAllNetworks needs API 21. */
    fun supportsAllNetworks(): Boolean = sdkVersion >= 21

    /** ConnectivityManager.getActiveNetwork needs API 23. */
    fun supportsNetworkCapabilities(): Boolean = sdkVersion >= 23

    /** ContentProviderClient.close needs API 24. */
    fun hasCloseSupport(): Boolean = sdkVersion >= 24

    /** EuiccManager needs API 28. */
    fun hasEuiccSupport(): Boolean = sdkVersion >= 28

    /** Dangerous permissions are granted at run time from API 23. */
    fun isRuntimePermissionSdk(): Boolean = sdkVersion >= 23

    fun needsPhoneStatePermission(): Boolean = isRuntimePermissionSdk()

    val sdkInt: Int
        get() = sdkVersion
}
