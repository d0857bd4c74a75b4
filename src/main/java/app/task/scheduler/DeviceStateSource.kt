package app.task.scheduler

import app.core.ServiceLocator

/**
 * Gives ExecutionChecker the locator it reads the clock, the network state and the registered
 * triggers from.
 */
class DeviceStateSource(val serviceLocator: ServiceLocator)
