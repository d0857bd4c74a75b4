package e.c.a.p

import java.io.Serializable

/**
 * A routine action of the classic SDK: its name, routine, event, routine names and SDK method (-10
 * when unset).
 */
class i_2(
    @JvmField val a_5: String?,
    @JvmField val b: Serializable?,
    @JvmField val c: Serializable?,
    @JvmField val d: Collection<String>?,
    @JvmField val e_3: Int
)
