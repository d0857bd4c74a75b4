/*
 * Answers runtime-permission questions for a Context: whether every named permission is granted,
 * whether phone state is needed and held, and whether a Fragment should show a rationale. Below
 * API 23, hasPermission grants everything.
 */
package h.a.a.a.a.a.permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.core.DeviceSdk
import pub.devrel.easypermissions.helper.PermissionHelper as EasyPermissionHelper

class PermissionHelper(private val context: Context, val deviceSdk: DeviceSdk) {

    @SuppressLint("Range")
    fun hasPermission(vararg perms: String): Boolean {
        // Returns false at the first denied permission; an empty perms list returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            perms.forEach {
                if (ContextCompat.checkSelfPermission(context, it)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        } else {
            Log.w("EasyPermissions", "hasPermissions: API version < M, returning true by default")
            return true
        }
    }

    /**
     * Reports true without checking when the device SDK doesn't need READ_PHONE_STATE.
     */
    fun hasPhoneStatePermission(): Boolean = when (true) {
        deviceSdk.needsPhoneStatePermission() ->
            hasPermission(Manifest.permission.READ_PHONE_STATE)
        else -> true
    }

    fun shouldShowRationale(fragment: Fragment, vararg perms: String): Boolean {
        // Below API 23 newInstance gives the low-API helper, matching the grant-by-default rule above.
        val permissionRequester = EasyPermissionHelper.newInstance(fragment)

        // True if any one permission needs a rationale; an empty list gives false.
        return perms.any {
            permissionRequester.shouldShowRequestPermissionRationale(it)
        }
    }
}
