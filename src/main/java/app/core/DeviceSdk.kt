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
}
