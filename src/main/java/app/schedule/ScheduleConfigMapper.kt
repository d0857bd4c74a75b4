package app.schedule

import app.measurement.model.ScheduleConfig
import app.result.json.Mapper
import app.storage.DateTimeRepository

/**
 * A configured schedule as a new task starts it: its first run is due after the initial delay,
 * which it carries as its delay until then.
 */
class ScheduleConfigMapper(private val dateTimeRepository: DateTimeRepository) : Mapper<ScheduleConfig, Schedule> {

    /**
     * The due time is read from the clock when mapping, so initialDelay 5000 at now 1000 gives
     * scheduleExecutionTime 6000. Fields not set here keep their defaults.
     */
    override fun map(value: ScheduleConfig) = Schedule(
        initialDelay = value.initialDelay,
        repeatPeriod = value.repeatPeriod,
        repeatCount = value.repeatCount,
        scheduleExecutionTime = dateTimeRepository.currentTimeMillis() + value.initialDelay,
        type = value.type,
        linearDelay = value.initialDelay,
        isWifiRequired = value.isWifiRequired,
        requiresConsent = value.requiresConsent
    )
}
