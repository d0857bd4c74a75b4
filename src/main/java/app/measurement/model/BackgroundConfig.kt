/*
 * Background collection settings: feature flags, a regex pattern string, lookup URL, per-upload
 * report limit and timing values.
 */
package app.measurement.model

data class BackgroundConfig(
    val is5gFieldsCollectionEnabled: Boolean,
    val regexNrState: String,
    val ipCollectionEnabled: Boolean,
    val ipLookupUrl: String,
    val maxReportsPerUpload: Int,
    val targetDtDeltaInterval: Int,
    val cellInfoUpdaterMethod: Int,
    val ipFreshnessTimeMs: Long
)
