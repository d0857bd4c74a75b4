package app.measurement.mapper

/**
 * Turns one measurement object into its report form; each implementation says which input type
 * it takes and throws ClassCastException for any other.
 */
interface Mapper {
    /**
     * Takes and returns Any, so a wrong input type shows up only at runtime.
     */
    fun transform(input: Any): Any
}
