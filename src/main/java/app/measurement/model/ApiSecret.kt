/*
 * Immutable value object grouping seven string fields, including endpoint addresses, passed around
 * as one unit.
 */
package app.measurement.model

data class ApiSecret(
    val hmac: String,
    val id: String,
    val secret: String,
    val code: String,
    val sentryUrl: String,
    val apiEndpoint: String,
    val dataEndpoint: String
)
