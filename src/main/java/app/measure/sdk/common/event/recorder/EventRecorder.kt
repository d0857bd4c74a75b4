package app.measure.sdk.common.event.recorder

import app.measure.sdk.common.event.extra.EventExtra
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects the events of one test in the order they happen and writes them as a JSON array.
 */
class EventRecorder {

    data class Entry(val name: String, val extras: List<EventExtra>, val timeOfEvent: Long) {
        override fun toString(): String = toJson().toString()

        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("time", timeOfEvent)
            // Extras go in after name and time, so an extra called "name" or "time" replaces them,
            // and an extra with a null value removes its key.
            extras.forEach { put(it.name, it.value) }
        }
    }

    private val entries = mutableListOf<Entry>()

    @Synchronized
    fun record(eventName: String, extras: Array<EventExtra>, timeOfEvent: Long) {
        // toList copies the array, so later changes to the caller's array don't reach the entry.
        entries.add(Entry(eventName, extras.toList(), timeOfEvent))
    }

    /**
     * Shares the lock with record, so the list is not changed while it is being read.
     */
    @Synchronized
    fun toJson(): String = JSONArray(entries.map { it.toJson() }).toString()
}
