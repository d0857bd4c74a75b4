/*
 * Immutable row for one task result, holding its ids, type, timestamp and string data.
 */
package e.c.b.e.database

data class JobResultTableRow(
    val id: Long,
    val taskId: Long,
    val taskName: String,
    val type: String,
    val timeInMillis: Long,
    val data: String
)
