package app.events

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Events of a test run waiting to be reported, oldest first.
 */
class EventQueue {
    /**
     * push and poll may come from different threads without extra locking.
     */
    private val events = ConcurrentLinkedQueue<String>()

    fun push(event: String) {
        events.add(event)
    }

    /**
     * Answers null when the queue is empty.
     */
    fun poll(): String? = events.poll()
}
