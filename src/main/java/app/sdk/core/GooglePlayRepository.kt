package app.sdk.core

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * The version code of the installed Google Play services, read on each access; -1 when they are
 * not installed.
 */
class GooglePlayRepository(private val context: Context) {
    val versionCode: Int
        get() = try {
            // The long version code is truncated to Int. Only NameNotFoundException gives -1; any
            // other exception propagates.
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo("com.google.android.gms", 0)).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
}
