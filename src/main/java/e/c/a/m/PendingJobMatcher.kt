package e.c.a.m

import android.os.Bundle

/** Tells whether a pending job, by its extras, already covers a new one. */
fun interface PendingJobMatcher {
    /**
     * Either extras may be null, so implementations must handle absent extras on both sides.
     */
    fun covers(existingExtras: Bundle?, newExtras: Bundle?): Boolean
}
