/*
 * Both callbacks go through one private sender. It packs a SET_APP_VISIBILITY command and the
 * visibility flag into a bundle and hands it to the shared ServiceStarter instance.
 */
package app.scheduling

import android.content.Context
import android.os.Bundle
import app.sdk.util.putEnumExtra

/**
 * Tells the SDK service whether the host app is on screen.
 */
class AppLifecycleListener(private val context: Context) {

    fun onForeground() = sendVisibility(true)

    fun onBackground() = sendVisibility(false)

    private fun sendVisibility(visible: Boolean) {
        val bundle = Bundle().apply {
            putEnumExtra("EXECUTION_TYPE", ExecutionType.SET_APP_VISIBILITY)
            putBoolean("APP_VISIBLE", visible)
        }
        ServiceStarter.INSTANCE.start(context, bundle)
    }
}
