package app.storage

import android.os.SystemClock

/**
 * The clocks the SDK reads: wall-clock UTC milliseconds and milliseconds since boot.
 */
open class DateTimeRepository {
    /**
     * Open, so a subclass can supply other clocks.
     */
    open fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * Does not move with wall-clock changes, so use it for intervals.
     */
    open fun elapsedRealTimeMillis(): Long = SystemClock.elapsedRealtime()
}
