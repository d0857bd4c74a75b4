package app.scheduling

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Run on the main thread: from then on, each stop of the owner reports the app as in the
 * background.
 */
class BackgroundObserver(
    private val owner: LifecycleOwner,
    private val listener: AppLifecycleListener
) : Runnable {
    /**
     * Each run adds a new observer, so running this twice reports every stop twice.
     */
    override fun run() {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                listener.onBackground()
            }
        })
    }
}
