/*
 * Immutable row that holds one string key with its string value.
 */
package e.c.b.e.database

data class KeyValueTableRow(val key: String, val value: String)
