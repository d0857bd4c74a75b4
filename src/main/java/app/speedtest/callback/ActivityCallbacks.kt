package app.speedtest.callback

import app.speedtest.ui.SpeedTestFragment

/**
 * Implemented by the activity hosting the speed test screen; the fragment registers itself when
 * its view is created.
 */
interface ActivityCallbacks {
    /**
     * Called each time the fragment's view is created, so it can come more than once for one
     * activity.
     */
    fun setSpeedTestFragment(fragment: SpeedTestFragment)
}
