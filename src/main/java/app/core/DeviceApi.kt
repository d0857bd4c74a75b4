package app.core

import android.os.Build

/**
 * The device's platform level, asked for what its telephony APIs offer.
 */
class DeviceApi(val sdkInt: Int = Build.VERSION.SDK_INT) {

    /**
     * ServiceState reports the NR (5G) state from Android 10 on.
     */
    fun reportsNrState(): Boolean = sdkInt >= Build.VERSION_CODES.Q

    companion object {
        /**
         * One shared instance, read from Build once when the class loads. Pass sdkInt to the
         * constructor to check another level.
         */
        private val instance = DeviceApi()

        @JvmStatic
        fun getInstance(): DeviceApi = instance
    }
}
