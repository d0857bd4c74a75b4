package e.c.b.e.w

interface e_2 {
    fun b(item: i_2, flag: Boolean)
}
