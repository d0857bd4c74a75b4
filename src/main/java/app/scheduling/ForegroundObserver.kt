package app.scheduling

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Run on the main thread: from then on, each start of the owner reports the app as on screen. An
 * owner already started reports at once.
 */
class ForegroundObserver(
    private val owner: LifecycleOwner,
    private val listener: AppLifecycleListener
) : Runnable {
    /**
     * Each run adds a new observer. The lifecycle replays ON_START to it when the owner is already
     * started.
     */
    override fun run() {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                listener.onForeground()
            }
        })
    }
}
