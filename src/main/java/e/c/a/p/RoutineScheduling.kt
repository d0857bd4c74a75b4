package e.c.a.p

/**
 * The classic SDK's routine scheduling. That SDK does not run in this app, so there is nothing to
 * reset.
 */
object RoutineScheduling {
    val routines = Routines()

    class Routines {
        val jobs = Jobs()
    }

    class Jobs {
        /**
         * Jobs holds no state, so reset has nothing to clear.
         */
        fun reset() {
        }
    }
}
