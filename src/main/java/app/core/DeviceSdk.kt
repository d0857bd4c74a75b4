/*
 * Answers Android API-level questions against sdkVersion, which defaults to the running device but
 * can be set to any level. For example, DeviceSdk(28) gives isAtLeastPie true and isAtLeastQ
 * false. Several members repeat the same test under two names, such as isAtLeastJellyBeanMr1 and
 * isApi17OrAbove, or needsPhoneStatePermission and isRuntimePermissionSdk, so those pairs always
 * agree.
 */
package app.core

import android.os.Build

class DeviceSdk(val sdkVersion: Int = Build.VERSION.SDK_INT) {
    /**
     * Always reads the running device's release string, even when sdkVersion was passed in, so it
     * can differ from the level being tested.
     */
    val release: String
        get() = Build.VERSION.RELEASE

    val isAtLeastJellyBeanMr1: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1

    val isAtLeastJellyBeanMr2: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2

    val isAtLeastLollipop: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.LOLLIPOP

    val isAtLeastMarshmallow: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.M

    val isAtLeastNougat: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.N

    val isAtLeastOreo: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.O

    val isAtLeastPie: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.P

    val isAtLeastQ: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.Q

    val isAtLeastR: Boolean
        get() = sdkVersion >= Build.VERSION_CODES.R

    fun isApi17OrAbove(): Boolean = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1

    fun isApi18OrAbove(): Boolean = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2

    fun isApi24OrAbove(): Boolean = sdkVersion >= Build.VERSION_CODES.N

    fun isApi26OrAbove(): Boolean = sdkVersion >= Build.VERSION_CODES.O

    fun isApi29OrAbove(): Boolean = sdkVersion >= Build.VERSION_CODES.Q

    fun isApi30OrAbove(): Boolean = sdkVersion >= Build.VERSION_CODES.R

    /** ConnectivityManager.getAllNetworks needs API 21. */
    fun supportsAllNetworks(): Boolean = sdkVersion >= Build.VERSION_CODES.LOLLIPOP

    /** ConnectivityManager.getActiveNetwork needs API 23. */
    fun supportsNetworkCapabilities(): Boolean = sdkVersion >= Build.VERSION_CODES.M

    /** ContentProviderClient.close needs API 24. */
    fun hasCloseSupport(): Boolean = sdkVersion >= Build.VERSION_CODES.N

    /** EuiccManager needs API 28. */
    fun hasEuiccSupport(): Boolean = sdkVersion >= Build.VERSION_CODES.P

    /** Dangerous permissions are granted at run time from API 23. */
    fun isRuntimePermissionSdk(): Boolean = sdkVersion >= Build.VERSION_CODES.M

    /**
     * Follows isRuntimePermissionSdk, so it is true from API 23 (M) upward.
     */
    fun needsPhoneStatePermission(): Boolean = isRuntimePermissionSdk()

    /**
     * Alias of sdkVersion for callers that read it under this name.
     */
    val sdkInt: Int
        get() = sdkVersion
}
