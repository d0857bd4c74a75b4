package app.measure.sdk.common.event.extra

/**
 * A named value attached to a recorded event.
 */
data class EventExtra(val name: String, val value: Any?)
