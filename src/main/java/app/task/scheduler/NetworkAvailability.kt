package app.task.scheduler

import android.content.Context
import android.net.ConnectivityManager
import app.secrets.SdkProcessChecker

/**
 * Whether the device is connected to a network now.
 */
@Suppress("DEPRECATION")
fun SdkProcessChecker.isNetworkAvailable(): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // False when there is no active network, since activeNetworkInfo is then null.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
