/*
 * Configuration record pairing identifiers, hash and timestamp string with one MeasurementConfig.
 */
package app.measurement.model

data class Config(
    val lastModifiedAt: String,
    val metaId: Int,
    val configId: Int,
    val configHash: String,
    val cohortId: String,
    val measurementConfig: MeasurementConfig
)
