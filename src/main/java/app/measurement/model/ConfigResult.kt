/*
 * Sealed result type, so a when over Success and Failure is exhaustive.
 */
package app.measurement.model

@Suppress("UNUSED")
sealed class ConfigResult {
    data class Success(val config: Config) : ConfigResult()
    data class Failure(val exception: Exception) : ConfigResult()
}
