package e.c.b.e.trigger

import app.trigger.BaseObserver

/**
 * The one listener every registered data source reports to; it passes each report on to
 * [triggerListener], the scheduler.
 */
class TriggerMonitor {
    /**
     * Volatile, so a source reporting on another thread sees the listener set last.
     */
    @Volatile
    var triggerListener: TriggerListener? = null

    val listener: SourceListener = object : SourceListener {
        override fun onTriggered(source: BaseObserver) {
            // Reports that arrive while triggerListener is null are dropped, not queued.
            triggerListener?.onTriggerChanged(source)
        }
    }

    interface SourceListener {
        fun onTriggered(source: BaseObserver)
    }

    interface TriggerListener {
        fun onTriggerChanged(triggerDataSource: BaseObserver)
    }
}
