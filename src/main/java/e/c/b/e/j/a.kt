package e.c.b.e.j

interface a {
    fun d(options: e.c.b.e.j.c.a, first: List<*>?, second: List<*>?): List<*>?
}
