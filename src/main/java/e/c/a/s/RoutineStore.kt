package e.c.a.s

/** The classic SDK's routine store. */
object RoutineStore {
    /**
     * Returns the object itself, so there is only ever one store.
     */
    @JvmStatic
    fun getInstance(): RoutineStore = this
}
