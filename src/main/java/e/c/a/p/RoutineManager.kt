package e.c.a.p

import android.content.Context

/**
 * The classic SDK's routine manager. That SDK does not run in this app: every action gives no
 * result, and applying one does nothing.
 */
class RoutineManager(private val store: e.c.a.s.RoutineStore, private val callback: RoutineManagerCallback) {
    @JvmField
    val results = Results()

    fun onEvent(event: e.c.a.q.RoutineEvents.Event, routineName: String?) {
    }

    fun initSdk(sdkMethod: Int) {
    }

    class Results {
        /**
         * Accepts any result, null included, and keeps none of it.
         */
        fun applyResult(result: Any?) {
        }
    }

    companion object {
        /**
         * Each of these returns null and changes nothing, whatever manager, context, routine or
         * names are given.
         */
        fun deleteAll(manager: RoutineManager, context: Context?): Any? = null

        fun addRoutine(manager: RoutineManager, context: Context?, routine: Routine?): Any? = null

        fun c(manager: RoutineManager, context: Context?, routineName: String): Any? = null

        fun deleteRoutines(manager: RoutineManager, context: Context?, routineNames: ArrayList<String>?): Any? = null

        fun cancelAllAlarms(manager: RoutineManager, context: Context?): Any? = null

        fun cancelAllJobs(manager: RoutineManager, context: Context?): Any? = null
    }
}
