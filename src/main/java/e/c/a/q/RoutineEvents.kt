package e.c.a.q

/**
 * An empty holder; only the nested Event enum carries meaning.
 */
class RoutineEvents {
    /** Events that make the classic SDK refresh its routines. */
    enum class Event {
        REFRESH_BASE_ROUTINES,
        DEVICE_BOOT
    }
}
