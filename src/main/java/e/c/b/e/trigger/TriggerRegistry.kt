package e.c.b.e.trigger

import app.core.ServiceLocator
import app.measurement.model.TaskConfig

class TriggerRegistry(private val serviceLocator: ServiceLocator) {

    private val registrySource: TriggerRegistrySource
        get() = serviceLocator.triggerRegistryDataSource()

    /** The registered triggers; also the lock callers hold around a sequence of changes. */
    fun state() = registrySource

    /** The common receivers listen only while collection consent is given. */
    fun register(consentGiven: Boolean) {
        if (consentGiven) {
            serviceLocator.receiverRegistrar().registerCommonReceivers()
        } else {
            serviceLocator.receiverRegistrar().unregisterCommonReceivers()
        }
    }

    /**
     * Sync.
     * Synchronise triggers from [TaskConfig] to db & memory cache
     */
    fun updateTriggers(taskConfig: TaskConfig) {
        synchronized(registrySource) {
            for (taskConfigItem in taskConfig.configs) {
                val triggers = serviceLocator.triggerFactory().createTriggers(taskConfigItem.triggers)

                update(triggers, true)
            }
        }
    }

    /**
     * Install. Insert a list of triggers into db & memory cache
     *
     * only if not already present
     */
    fun update(triggers: List<Trigger>, forceOnly: Boolean) {
        synchronized(registrySource) {
            for (trigger in triggers) {
                // The memory cache gains a trigger only when forceOnly is set and it isn't already
                // registered.
                if (forceOnly) {
                    if (!registrySource.isRegistered(trigger)) {
                        registrySource.addTrigger(trigger)
                    }
                }

                // The database insert runs for every trigger, whatever forceOnly is.
                serviceLocator.receiverRegistrar().registerTrigger(trigger)

                // An existing listener is kept; only an unset one gets the monitor's listener.
                if (trigger.triggerDataSource.listener == null) {
                    trigger.triggerDataSource.listener = serviceLocator.triggerMonitor().listener
                }
            }
        }
    }

    /**
     * Uninstall. Delete a list of triggers from db & memory cache
     *
     * Delete only if count is 1
     *
     * or if force is specified
     */
    fun unregister(triggers: List<Trigger>, isEnd: Boolean) {
        synchronized(registrySource) {
            for (trigger in triggers) {
                val count = serviceLocator.taskRepository().countTasksWithTrigger(trigger)

                // Removes on the last counted use, or always when isEnd is set.
                if (count == 1 || isEnd) {
                    registrySource.removeTrigger(trigger)
                    serviceLocator.receiverRegistrar().unregisterTrigger(trigger)
                    // Clearing the listener stops this data source reporting to the monitor.
                    trigger.triggerDataSource.listener = null
                }
            }
        }
    }
}
