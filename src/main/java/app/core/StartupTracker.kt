package app.core

import app.storage.DateTimeRepository
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the SDK start-ups of this process and records each one as a telemetry event.
 */
class StartupTracker(private val telemetry: Telemetry, private val dateTimeRepository: DateTimeRepository) {
    val startups = AtomicInteger()

    fun track() {
        // incrementAndGet numbers start-ups from 1, and concurrent calls never get the same
        // number.
        telemetry.record("start-up ${startups.incrementAndGet()} at ${dateTimeRepository.currentTimeMillis()}")
    }
}
