package app.core.sdk.common.mapper

/**
 * Flattens an input into its map form.
 */
interface Mapper<In, Out> {
    /**
     * Each call turns one input into one output; implementations choose the Out type.
     */
    fun toMap(input: In): Out
}
