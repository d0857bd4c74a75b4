package app.speedtest.callback

/**
 * Run once the tip controller is ready to show a dialog.
 */
interface ReadyCallback {
    fun onReady()
}
