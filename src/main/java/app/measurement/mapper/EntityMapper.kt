package app.measurement.mapper

/**
 * Converts between a measured sample and the result computed from it, in both directions.
 */
interface EntityMapper {
    /**
     * Untyped in both directions, so the compiler checks neither the input nor the output type.
     */
    fun toSample(input: Any): Any

    fun toResult(input: Any): Any
}
