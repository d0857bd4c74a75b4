package com.raltatia.datacollection.schedules.timebased

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The classic SDK's time-based reporter: connection reports pushed to it wait, oldest first, for
 * its next period.
 */
class PeriodicReceiver private constructor() {
    /**
     * A lock-free queue, so push needs no lock from any thread and keeps insertion order.
     */
    private val reports = ConcurrentLinkedQueue<String>()

    fun push(report: String) {
        reports.add(report)
    }

    companion object {
        private val instance = PeriodicReceiver()

        @JvmStatic
        fun getInstance(): PeriodicReceiver = instance
    }
}
