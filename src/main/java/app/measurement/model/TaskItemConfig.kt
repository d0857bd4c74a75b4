package app.measurement.model

/**
 * One configured task: its jobs (JobType names), the triggers (TriggerType names) that start and
 * end it, and its schedule. A task with its own config measures with it instead of the whole one.
 */
data class TaskItemConfig(
    val id: Long = 0L,
    val name: String = "",
    val type: String = "",
    val scheduleConfig: ScheduleConfig = ScheduleConfig(),
    val jobNames: List<String> = emptyList(),
    val startTriggers: List<String> = emptyList(),
    val endTriggers: List<String> = emptyList(),
    val isEnabled: Boolean = true,
    val isRepeating: Boolean = false,
    val description: String = "",
    val config: Config? = null
)
