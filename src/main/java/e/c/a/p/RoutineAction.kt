package e.c.a.p

import java.io.Serializable

/**
 * A routine action of the classic SDK: its name, routine, event, routine names and SDK method (-10
 * when unset).
 */
class RoutineAction(
    @JvmField val name: String?,
    @JvmField val routine: Serializable?,
    @JvmField val event: Serializable?,
    @JvmField val routineNames: Collection<String>?,
    @JvmField val sdkMethod: Int
)
