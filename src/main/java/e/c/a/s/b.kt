package e.c.a.s

/** The classic SDK's routine store. */
object b {
    @JvmStatic
    fun b(): b = this
}
