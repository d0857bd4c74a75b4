/*
 * Immutable table row that pairs a numeric id with a name string.
 */
package e.c.b.e.database

data class BroadcastReceiverTableRow(val id: Long, val name: String)
