package e.c.a.p

/** Callback of the classic SDK's routine manager. */
interface RoutineManagerCallback
