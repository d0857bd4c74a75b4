/*
 * Each PermissionSource question is answered by checking one Android permission against the
 * context with ContextCompat. The location answers combine fine and coarse, and background
 * location depends on the API level.
 */
package app.sdk.core.data.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.core.DeviceSdk
import app.sdk.core.domain.permission.PermissionSource

/**
 * Answers from the permissions the app holds now, so every answer is known (never null).
 */
class ContextPermissionSource(private val context: Context, private val deviceSdk: DeviceSdk) : PermissionSource {

    /**
     * Any result other than PERMISSION_GRANTED counts as not granted.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Either fine or coarse is enough; coarse is checked only when fine is missing.
     */
    override fun hasLocationPermission() = hasFineLocationPermission() || hasCoarseLocationPermission()

    override fun hasFineLocationPermission() = granted(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun hasCoarseLocationPermission() = granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Before API 29 location permission covers the background too.
     */
    override fun hasBackgroundLocationPermission() = if (deviceSdk.isApi29OrAbove()) {
        // From 29 on, the background grant alone decides, even when fine or coarse is held.
        granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        hasLocationPermission()
    }

    override fun hasReadPhoneStatePermission() = granted(Manifest.permission.READ_PHONE_STATE)

    /**
     * TelephonyManager.requestCellInfoUpdate needs fine location.
     */
    override fun isCellInfoUpdateAllowed() = hasFineLocationPermission()

    override fun isMicrophoneGranted() = granted(Manifest.permission.RECORD_AUDIO)

    override fun isStorageGranted() = granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun isCameraGranted() = granted(Manifest.permission.CAMERA)
}
