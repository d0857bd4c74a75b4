package e.c.a.n.i0

import e.c.b.c.a.h.d_2

// Column groups of the classic SDK's measurement table. That SDK's database is not part of this app,
// so no group holds a column.

class m2 { enum class a : d_2 }
class u0 { enum class a : d_2 }
class n1 { enum class a : d_2 }
class u1 { enum class a : d_2 }
class g1 { enum class a : d_2 }
class p0 { enum class a : d_2 }
class k_2 { enum class a : d_2 }
class d2 { enum class a : d_2 }
class o { enum class a : d_2 }
class q2 { enum class a : d_2 }
class s2 { enum class a : d_2 }
class a1 { enum class a : d_2 }
class j0 { enum class a : d_2 }
class e_2 { enum class a : d_2 }
class j2 { enum class a : d_2 }
class a2 { enum class a : d_2 }
class w1 { enum class a : d_2 }
class q { enum class d_2 : e.c.b.c.a.h.d_2 }
class c1 { enum class a : d_2 }
class b { enum class a : d_2 }
class i1 { enum class a : d_2 }
class f2 { enum class a : d_2 }
class y { enum class a : d_2 }
class y0 { enum class a : d_2 }
class b0 { enum class a : d_2 }
class n0 { enum class a : d_2 }
class h2 { enum class a : d_2 }

/** The group whose columns are made at run time: none here. */
object r1 {
    fun d(currentSdkVersion: Int, previousSdkVersion: Int, tableName: String): List<String> = emptyList()

    fun b(): String = ""
}

/** A location reading: elapsed-realtime and wall-clock times in milliseconds. */
class k2(@JvmField val c: Long, @JvmField val d: Long)
