/*
 * Reports whether the screen is on and whether it is locked, taken from PowerManager and
 * KeyguardManager.
 */
package sdk.mobile.core.platform.device.status

import android.app.KeyguardManager
import android.os.PowerManager
import app.core.DeviceSdk
import app.core.sdk.data.jobs.result.ScreenInfo

/**
 * Whether the screen is on and whether the keyguard is showing.
 */
class AndroidScreenStatus(
    private val powerManager: PowerManager,
    private val keyguardManager: KeyguardManager,
    private val deviceSdk: DeviceSdk
) {

    /**
     * From Lollipop on, the interactive state stands for "on"; older releases use isScreenOn.
     */
    @Suppress("DEPRECATION")
    fun read(): ScreenInfo = ScreenInfo(
        on = if (deviceSdk.isAtLeastLollipop) powerManager.isInteractive else powerManager.isScreenOn,
        locked = keyguardManager.isKeyguardLocked
    )
}
