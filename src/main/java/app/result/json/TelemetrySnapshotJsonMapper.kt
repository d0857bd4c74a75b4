package app.result.json

import app.core.sdk.data.jobs.result.TelemetrySnapshot
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.json.JSONObject

/**
 * Stores a telemetry snapshot: the header, then every known value under its property's name, a
 * group as an object of its own. The snapshot has some two hundred values in two dozen groups, so
 * they are read and written through the properties of the data classes rather than key by key;
 * a value the JSON lacks comes back null.
 */
internal class TelemetrySnapshotJsonMapper : JsonMapperBase<TelemetrySnapshot>() {

    override fun toJson(input: TelemetrySnapshot): JSONObject = write(input, baseToJson(input))

    override fun fromJson(input: JSONObject): TelemetrySnapshot {
        val header = readHeader(input)
        // read() looks for every property under its own name, while the header is stored as
        // task_id, time_of_result and so on. Those properties come back as defaults, and the copy
        // puts in readHeader's values.
        return read(TelemetrySnapshot::class.java, input).copy(
            id = header.id,
            taskId = header.taskId,
            taskName = header.taskName,
            jobType = header.jobType,
            dataEndpoint = header.dataEndpoint,
            timeOfResult = header.timeOfResult
        )
    }

    private fun write(value: Any, json: JSONObject = JSONObject()): JSONObject {
        for (field in properties(value.javaClass)) {
            // Null values are skipped, and read() turns a missing key back into null.
            val item = field.get(value) ?: continue
            // A value whose class is in TelemetrySnapshot's package nests as an object of its own;
            // any other value is put as it is.
            json.put(field.name, if (isGroup(field.type)) write(item) else item)
        }
        return json
    }

    private fun <T> read(type: Class<T>, json: JSONObject): T {
        val fields = properties(type)
        // Needs a constructor whose parameter types equal the fields' types in declared order;
        // first() throws NoSuchElementException when none does. The synthetic default-arguments
        // constructor has extra parameters, so it never matches. Static fields are left out.
        val constructor = type.constructors.first { it.parameterTypes.toList() == fields.map { field -> field.type } }
        // isNull is true both for a missing key and for a JSON null.
        val values = fields.map { field -> if (json.isNull(field.name)) absent(field.type) else value(field.type, json, field.name) }
        return type.cast(constructor.newInstance(*values.toTypedArray()))
    }

    private fun value(type: Class<*>, json: JSONObject, key: String): Any = when (type) {
        Int::class.javaObjectType, Int::class.javaPrimitiveType -> json.getInt(key)
        Long::class.javaObjectType, Long::class.javaPrimitiveType -> json.getLong(key)
        Double::class.javaObjectType, Double::class.javaPrimitiveType -> json.getDouble(key)
        Float::class.javaObjectType, Float::class.javaPrimitiveType -> json.getDouble(key).toFloat()
        Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> json.getBoolean(key)
        String::class.java -> json.getString(key)
        else -> read(type, json.getJSONObject(key))
    }

    /**
     * Null, except for primitive values, which cannot be: the service state's flags read false.
     */
    private fun absent(type: Class<*>): Any? = when (type) {
        // A primitive parameter cannot take null in newInstance, so it gets zero or false instead.
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Boolean::class.javaPrimitiveType -> false
        else -> null
    }

    /**
     * Any class in the same package counts as a group, nested or not.
     */
    private fun isGroup(type: Class<*>) = type.`package` == TelemetrySnapshot::class.java.`package`

    /**
     * A data class keeps one field per property, in the order of its constructor's parameters.
     */
    private fun properties(type: Class<*>): List<Field> =
        type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }
}
