package app.measurement.model

/**
 * Settings shared by all tasks: the trigger groups registered up front and the delays kept between
 * tasks.
 */
data class TaskConfig(
    val configs: List<Item> = emptyList(),
    val delays: List<CrossTaskDelayConfig> = emptyList()
) {
    /** The names of triggers registered together (TriggerType names). */
    data class Item(val triggers: List<String> = emptyList())
}
