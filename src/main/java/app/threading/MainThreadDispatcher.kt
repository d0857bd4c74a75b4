/*
 * Runs actions asynchronously by posting them to the injected Handler's message queue.
 */
package app.threading

import android.os.Handler
import app.thread.ThreadDispatcher

class MainThreadDispatcher(private val handler: Handler) : ThreadDispatcher {

    override fun runOnMain(action: () -> Unit) {
        handler.post(action)
    }
}
