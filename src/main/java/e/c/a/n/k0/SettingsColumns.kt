package e.c.a.n.k0

// Columns of the classic SDK's settings table. That SDK's database is not part of this app.

enum class SettingsColumn : e.c.b.c.a.h.TableColumn

enum class BaseColumn(private val type: Class<*>) : e.c.b.c.a.h.TableColumn {
    /**
     * Boxed Java classes, so getType gives the value's class rather than a primitive class object.
     */
    TIME(java.lang.Long::class.java),
    NETWORK_ROAMING(java.lang.Integer::class.java);

    override fun getName(): String = name

    override fun getType(): Class<*> = type

    override fun getVersionAdded(): Int = 0
}

class a { enum class a_2 }
