package app.task.scheduler

import app.result.json.JobCreator
import app.storage.ConfigRepository
import app.storage.TaskRepository

/**
 * Turns the current config's tasks into scheduled ones. A task already stored under a configured
 * name keeps its id, schedule and state and takes the rest from the config; stored tasks the config
 * no longer names, or names as disabled, are cancelled.
 */
class TaskConfigScheduler internal constructor(
    private val configRepository: ConfigRepository,
    private val jobCreator: JobCreator,
    private val taskRepository: TaskRepository,
    private val taskScheduler: TaskDispatcher
) {
    /**
     * Tasks are matched to stored ones by name, so renaming a task in the config starts it fresh
     * with a new id, schedule and state.
     */
    fun schedule() {
        val tasks = configRepository.getCurrentConfig().measurementConfig.taskItemConfigs
            .filter { it.isEnabled }
            .map { config ->
                val task = jobCreator.createTask(config)
                taskRepository.getTaskByName(task.name)
                    ?.let { task.copy(id = it.id, schedule = it.schedule, state = it.state) } ?: task
            }
        // Disabled tasks were filtered out above, so this also cancels stored tasks that the
        // config now marks as disabled.
        taskScheduler.cancelRemovedTasks(tasks)
        tasks.forEach { taskScheduler.executeTask(it) }
    }
}
