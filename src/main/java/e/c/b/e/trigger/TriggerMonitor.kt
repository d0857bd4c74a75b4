package e.c.b.e.trigger

import app.trigger.BaseObserver

/**
 * The one listener every registered data source reports to; it passes each report on to
 * [cellularStateListener], the scheduler.
 */
class TriggerMonitor {
    @Volatile
    var cellularStateListener: TriggerListener? = null

    val listener: CellularState = object : CellularState {
        override fun onTriggered(source: BaseObserver) {
            cellularStateListener?.onTriggerChanged(source)
        }
    }

    interface CellularState {
        fun onTriggered(source: BaseObserver)
    }

    interface TriggerListener {
        fun onTriggerChanged(triggerDataSource: BaseObserver)
    }
}
