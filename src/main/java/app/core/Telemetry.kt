package app.core

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Queues SDK events until [flush] writes them to the log, oldest first.
 */
class Telemetry(private val logger: Logger) {
    private val events = ConcurrentLinkedQueue<String>()

    fun record(event: String) {
        events.add(event)
    }

    fun flush() {
        while (true) {
            // Stops at the first empty poll; events recorded while flushing are logged as well.
            logger.d(events.poll() ?: return)
        }
    }
}
