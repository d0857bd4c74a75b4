package e.c.a.j

/** Start-up options of the classic SDK: a is its encrypted API key. */
class e_2(@JvmField val a: String)
