/*
 * Both fields have defaults, so CrossTaskDelayConfig() means zero delay and no triggers.
 */
package app.measurement.model

data class CrossTaskDelayConfig(val delayInMillis: Long = 0, val triggers: List<String> = emptyList())
