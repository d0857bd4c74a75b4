package app.sdk.core

import app.measurement.model.Record

/**
 * Running tasks in id order.
 */
class RunningTaskOrder : Comparator<Record> by compareBy({ it.id })

/**
 * Scheduled tasks by name, then id.
 */
class ScheduledTaskOrder : Comparator<Record> by compareBy({ it.name }, { it.id })

/**
 * Job results in the order they were stored.
 */
class JobResultOrder : Comparator<Record> by compareBy({ it.id })
