package app.measurement.model

/**
 * One measurement endpoint: its URL (kept as host), a label, and its index among the items of its
 * kind (kept as port).
 */
data class TaskItem(
    val host: String,
    val name: String,
    val port: Int
)
