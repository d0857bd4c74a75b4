/*
 * Adjusts an execution decision for tasks flagged for cross-task delay: a ready task may run only
 * once some configured delay whose triggers currently match has passed since the last intensive
 * task run. ExecutionChecker.decideState passes every decision through here as its last step, and
 * any other input state comes back unchanged.
 */
package app.task.scheduler

import app.storage.ConfigRepository
import app.storage.DateTimeRepository
import app.storage.TaskRepository
import e.c.b.e.trigger.TriggerChecker
import app.trigger.TriggerFactory

class CrossTaskDelayChecker(
    val configRepository: ConfigRepository,
    val triggerChecker: TriggerChecker,
    val triggerFactory: TriggerFactory,
    val taskRepository: TaskRepository,
    val dateTimeRepository: DateTimeRepository,
) {
    /**
     * Returns on the first delay whose triggers match and whose time has passed. With delays
     * configured but none satisfied, the task gets DO_NOTHING; an empty delay list leaves the
     * state as given.
     */
    fun getCrossTaskState(task: Task, state: ExecutionResult): ExecutionResult {
        var stateLocal = state

        logd(task.logTag() + " Get state. Input state: $state")

        if (task.isCrossTaskDelay) {
            if (stateLocal == ExecutionResult.EXECUTE_IMMEDIATELY || stateLocal == ExecutionResult.EXECUTE_LATER) {
                val tag = task.logTag()
                val lastRunTime = taskRepository.getLastIntensiveTaskRunTime()
                val delays = configRepository.getMeasurementConfig().taskConfig.delays
                if (delays.isNotEmpty()) {
                    for (delay in delays) {
                        logd("$tag cross task delay is $delay")
                        val responseTriggers = triggerFactory.createTriggers(delay.triggers)
                        val canThisTrigger = triggerChecker.isTriggered(task.logTag(), responseTriggers)
                        if (canThisTrigger) {
                            // Example: a last run at 1_000 ms with a 5_000 ms delay gives 6_000,
                            // so the task is released once the clock reaches 6_000.
                            val delayUntil = lastRunTime + delay.delayInMillis

                            if (System.currentTimeMillis() >= delayUntil) {
                                stateLocal = ExecutionResult.EXECUTE_IMMEDIATELY_IGNORE_DELAY
                                return stateLocal
                            }
                        }
                    }
                    // No cross task delay allows the execution yet
                    stateLocal = ExecutionResult.DO_NOTHING
                }
            }
        }
        return stateLocal
    }
}
