package report.mapper

import app.jobs.results.SpeedSummary
import app.measurement.mapper.Mapper

/**
 * Maps a speed summary into a key/value map.
 */
class SpeedSummaryMapper : Mapper {

    /**
     * The cast throws for a non-SpeedSummary input, but no field of it is read.
     */
    override fun transform(input: Any): Any {
        // Only the input type is checked; the reported speed is always zero
        input as SpeedSummary
        val fields = java.util.HashMap<String, Any?>()
        fields.put("SPEED", 0L)
        return fields
    }
}
