package e.c.a.n.i0

import e.c.b.c.a.h.TableColumn

// Column groups of the classic SDK's measurement table. That SDK's database is not part of this app,
// so no group holds a column.

class m2 { enum class a : TableColumn }
class u0 { enum class a : TableColumn }
class n1 { enum class a : TableColumn }
class u1 { enum class a : TableColumn }
class g1 { enum class a : TableColumn }
class p0 { enum class a : TableColumn }
class k_2 { enum class a : TableColumn }
class d2 { enum class a : TableColumn }
class o { enum class a : TableColumn }
class q2 { enum class a : TableColumn }
class s2 { enum class a : TableColumn }
class a1 { enum class a : TableColumn }
class j0 { enum class a : TableColumn }
class e_2 { enum class a : TableColumn }
class j2 { enum class a : TableColumn }
class a2 { enum class a : TableColumn }
class w1 { enum class a : TableColumn }
/**
 * Here the nested enum is named d_2, not a as in the other groups.
 */
class q { enum class d_2 : TableColumn }
class c1 { enum class a : TableColumn }
class b { enum class a : TableColumn }
class i1 { enum class a : TableColumn }
class f2 { enum class a : TableColumn }
class y { enum class a : TableColumn }
class y0 { enum class a : TableColumn }
class b0 { enum class a : TableColumn }
class n0 { enum class a : TableColumn }
class h2 { enum class a : TableColumn }

/** The group whose columns are made at run time: none here. */
object r1 {
    /**
     * Always empty, whatever the two versions and the table name are, so a caller iterating it
     * does nothing.
     */
    fun d(currentSdkVersion: Int, previousSdkVersion: Int, tableName: String): List<String> = emptyList()

    /**
     * Always the empty string.
     */
    fun b(): String = ""
}

/** A location reading: elapsed-realtime and wall-clock times in milliseconds. */
class LocationReading(@JvmField val elapsedRealtimeMillis: Long, @JvmField val timeMillis: Long)
