/*
 * Single video test entry: integer probability plus quality, resource and routine strings.
 */
package app.measurement.model

data class VideoConfigItem(val probability: Int, val quality: String, val resource: String, val routine: String)
