package e.c.a.p

/**
 * The classic SDK's routine scheduling. That SDK does not run in this app, so there is nothing to
 * reset.
 */
object f_2 {
    val a = Routines()

    class Routines {
        val a = Jobs()
    }

    class Jobs {
        fun f() {
        }
    }
}
