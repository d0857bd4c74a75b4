package e.c.b.c.a

import app.core.DeviceSdk

/**
 * The device SDK level holder the classic SDK checks before reading the API level.
 */
object a {
    @JvmStatic
    fun a(): DeviceSdk = DeviceSdk()
}
