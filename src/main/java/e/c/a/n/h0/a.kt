package e.c.a.n.h0

/** Columns of the classic SDK's first measurement table; that database is not part of this app. */
enum class a : e.c.b.c.a.h.d_2
