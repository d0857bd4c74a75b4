package e.c.b.e.trigger

import app.task.scheduler.Task

/**
 * Checks whether all triggers of a task currently match.
 */
class TriggerChecker {

    fun canTrigger(task: Task) = isTriggered(task.logTag(), task.triggers)

    /**
     * Returns false at the first trigger that doesn't match; an empty list gives true.
     */
    fun isTriggered(loggingPrefix: String, triggers: List<Trigger>): Boolean {
        triggers.forEach {
            // result discarded; matched again below
            it.matches()
            val hasBeenFired = it.matches()

            if (!hasBeenFired) {
                loggingPrefix + " failed matching trigger ${it.javaClass.simpleName} for ${it.triggerType()}"
                return false
            }
        }

        return true
    }
}
