package e.c.b.e.trigger

import app.trigger.TriggerType

/**
 * The registered triggers, in memory. Every method locks this object, the same lock
 * TriggerRegistry and its callers hold around a sequence of changes.
 */
class TriggerRegistrySource {
    /**
     * Insertion ordered, so all and find follow registration order; adding an equal trigger again
     * has no effect.
     */
    private val registered = LinkedHashSet<Trigger>()

    @Synchronized
    fun isRegistered(trigger: Trigger) = registered.contains(trigger)

    @Synchronized
    fun addTrigger(trigger: Trigger) {
        registered.add(trigger)
    }

    @Synchronized
    fun removeTrigger(trigger: Trigger) {
        registered.remove(trigger)
    }

    /** A copy, safe to iterate while triggers are added or removed. */
    @Synchronized
    fun all(): List<Trigger> = registered.toList()

    @Synchronized
    fun find(triggerType: TriggerType): Trigger? = registered.firstOrNull { it.triggerType() == triggerType }

    /**
     * Not synchronized itself; all() takes the lock and returns a copy.
     */
    fun isTriggered() = all().isNotEmpty()
}
