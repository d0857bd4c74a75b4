package e.c.a.n.h0

/** Columns of the classic SDK's first measurement table; that database is not part of this app. */
enum class FirstMeasurementColumn : e.c.b.c.a.h.TableColumn
