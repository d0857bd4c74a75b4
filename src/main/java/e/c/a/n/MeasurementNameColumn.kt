package e.c.a.n

/** The measurement's name column of the classic SDK's measurement table. */
enum class MeasurementNameColumn : e.c.b.c.a.h.TableColumn {
    NAME;

    /**
     * The column name is the constant's own name, "NAME".
     */
    override fun getName(): String = name

    override fun getType(): Class<*> = String::class.java

    override fun getVersionAdded(): Int = 0
}
