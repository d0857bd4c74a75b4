package e.c.b.c.a.h

/**
 * A column of one of the classic SDK's tables: its name, the type of its values and the SDK version
 * that added it.
 */
interface TableColumn {
    fun getName(): String

    /**
     * BaseColumn uses boxed classes here, such as java.lang.Long, not primitive class objects.
     */
    fun getType(): Class<*>

    fun getVersionAdded(): Int
}
