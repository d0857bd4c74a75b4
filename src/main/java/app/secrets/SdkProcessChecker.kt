package app.secrets

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Picks one installed app, among those with the collector receiver, to run the SDK.
 */
class SdkProcessChecker(
    val context: Context,
    val activityManager: ActivityManager
) {

    fun isSdkPresent(): Boolean {
        val packageName = getPackageName()

        // A package matching this name wins outright, even before any receiver query.
        val isPrimaryApp = packageName.contains("com.staircase3.raltatia")
        if (isPrimaryApp) {
            return true // this package wins every time
        }

        val intent = Intent("com.raltatia.IS_DATA_COLLECTOR", null)
        val broadcastReceivers = context.packageManager.queryBroadcastReceivers(intent, 0)
        var primaryAppPresent = false
        val packages = broadcastReceivers.map { it.activityInfo.packageName }
        var secondaryAppPresent = false
        // Both priority packages are removed from packageList while their presence is recorded.
        // packageList may include this app's own package.
        val packageList = packages.filter { broadcastReceiverPackageName ->
            if (broadcastReceiverPackageName.contains("com.staircase3.raltatia")) {
                primaryAppPresent = true
                return@filter false
            }

            if (broadcastReceiverPackageName.contains("meteor.test.and.grade.internet.connection.speed")) {
                secondaryAppPresent = true
                return@filter false
            }

            return@filter true
        }

        if (primaryAppPresent) {
            // the package with top priority is present, so this one should not start
            return false
        }

        if (packageName.contains("meteor.test.and.grade.internet.connection.speed")) {
            // this package has the next priority
            return true
        }

        if (secondaryAppPresent) {
            // a package with higher priority is present, so don't start the sdk here
            return false
        }

        // the lowest alphabetical wins and is the only process allowed to run the SDK (should be 1 process running the sdk)
        return packageList.sorted().firstOrNull()?.let { packageName.contains(it) } ?: true
    }

    /**
     * Returns null when the process list is null or no entry has this pid.
     */
    fun getCurrentProcessName(): String? {
        val pid = Process.myPid()
        val runningAppProcesses = activityManager.getRunningAppProcesses()
        runningAppProcesses?.let {
            for (processInfo in runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
        }
        return null
    }

    fun getPackageName(): String = context.applicationContext.packageName
}
