package app.measurement.model

/**
 * One line of the diagnostic export: a stored task or job result, named and typed by its table.
 */
data class Record(
    val id: Long,
    val type: String,
    val name: String,
    val value: String,
    val extra: String
)
