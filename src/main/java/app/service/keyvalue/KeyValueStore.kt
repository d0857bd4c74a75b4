/*
 * Stores Boolean, Long and String values under string keys; each read takes a default value.
 */
package app.service.keyvalue

interface KeyValueStore {
    fun remove(key: String)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun getLong(key: String, defaultValue: Long): Long

    fun getString(key: String, defaultValue: String?): String?

    fun store(key: String, value: Boolean)

    fun store(key: String, value: String)

    fun putLong(key: String, value: Long)
}
