package e.c.a.t

/** Where the classic SDK keeps its telephony provider; unset in this app. */
object h_2 {
    @JvmField
    var a_5: c_2? = null
}
