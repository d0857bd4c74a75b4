package com.raltatia.datacollection.routines

/**
 * The classic SDK's routine service. That SDK does not run in this app, so there is nothing to
 * restart.
 */
object RoutineService {
    /**
     * Has no effect, so any number of calls changes nothing.
     */
    @JvmStatic
    fun restart() {
    }
}
