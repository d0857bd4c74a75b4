package app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class ParentApplication(val context: Context) {

    /**
     * Returns -1 when package info cannot be read.
     */
    fun appVersionCode(): Long {
        var versionCode = -1L
        try {
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28. Older devices use the int versionCode.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode
            else
                packageInfo.versionCode.toLong()
        } catch (nnfe: PackageManager.NameNotFoundException) {
        } catch (ne: NullPointerException) {}
        return versionCode
    }

    /**
     * **Application.targetSdkVersion**
     * <p>When a device with a newer version of Android than specified here runs your application,
     * the platform will assume that you expect the current / newest system behavior in any place
     * where there are changes between platform versions.</p>
     */
    val targetSdkVersion: Int
        get() {
            // Stays -1 when the lookup fails.
            var targetSdk = -1
            try {
                val packageName = context.packageName
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                targetSdk = packageInfo.applicationInfo!!.targetSdkVersion
            } catch (nnfe: PackageManager.NameNotFoundException) {
            } catch (ne: NullPointerException) {}
            return targetSdk
        }

    /**
     * Returns false when the target SDK cannot be read, since -1 is below Q.
     */
    fun isTargetSdk29OrAbove(): Boolean = targetSdkVersion >= Build.VERSION_CODES.Q

    /**
     * The versionName of the app's manifest, or null when package info cannot be read.
     */
    fun appVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (nnfe: PackageManager.NameNotFoundException) {
        null
    }
}
