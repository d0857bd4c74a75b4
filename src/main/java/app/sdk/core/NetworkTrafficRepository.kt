package app.sdk.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether a task that needs the network is running, so an exclusive task waits for it.
 */
class NetworkTrafficRepository {
    /**
     * Clears the flag so an exclusive task no longer waits for a network task.
     */
    val flag = AtomicBoolean(false)

    fun reset() {
        flag.set(false)
    }
}
