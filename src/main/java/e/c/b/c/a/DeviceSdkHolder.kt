package e.c.b.c.a

import app.core.DeviceSdk

/**
 * The device SDK level holder the classic SDK checks before reading the API level.
 */
object DeviceSdkHolder {
    /**
     * Builds a new DeviceSdk on every call; none is cached here.
     */
    @JvmStatic
    fun deviceSdk(): DeviceSdk = DeviceSdk()
}
