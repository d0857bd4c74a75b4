/*
 * Turns an ExecutionType and its Bundle into an SDK command and hands it to the service locator's
 * executor. Several types share one command. The initialise, schedule, consent and visibility
 * types read their arguments from the Bundle. Subclasses fix the parameters type and implement
 * handleCommand, which dispatchCommand calls directly in only one case.
 */
package app.scheduling

import android.os.Bundle
import app.core.ServiceLocator
import app.schedule.Schedule
import app.sdk.command.ResetSdkCommand
import app.sdk.command.ResetTasksCommand
import app.sdk.command.ScheduleTaskCommand
import app.sdk.command.SetAppVisibilityCommand
import app.sdk.command.SetCollectionConsentCommand
import app.sdk.command.ShutdownSdkCommand
import app.sdk.command.PauseSdkCommand
import app.sdk.command.StartSdkCommand
import app.sdk.command.EnableTrackingCommand
import app.sdk.command.DisableTrackingCommand
import app.sdk.command.InitialiseSdkCommand
import app.sdk.util.bundleToString

/**
 * CommandDetails lets each subclass pass its own CommandParameters subtype to handleCommand.
 */
abstract class CommandHandler<CommandDetails : CommandHandler.CommandParameters>(
    private val serviceLocator: ServiceLocator
) {

    abstract fun handleCommand(commandParameters: CommandDetails)

    abstract class CommandParameters(
        val bundle: Bundle
    )

    fun dispatchCommand(executionType: ExecutionType?, commandParameters: CommandDetails) {
        // Without an execution type no command runs; the Bundle is only passed to bundleToString.
        if (executionType == null) {
            bundleToString(commandParameters.bundle)
        } else {
            val command = when (executionType) {
                ExecutionType.INITIALIZE, ExecutionType.INITIALISE_SDK -> {
                    // Bundle.getString with a default returns that default when the key is missing
                    // or holds null; the elvis only settles Kotlin's nullable type.
                    val apiKey = commandParameters.bundle.getString("API_KEY", "") ?: ""
                    if (apiKey.isEmpty()) {
                        serviceLocator.getLogger().d("Api key is empty")
                        // An empty API key builds no command: handleCommand gets the parameters on
                        // the calling thread, and dispatchCommand returns.
                        handleCommand(commandParameters)
                        return
                    }
                    InitialiseSdkCommand(serviceLocator, apiKey)
                }
                ExecutionType.SCHEDULE_TASK -> {
                    // getLong gives 0 when the key is missing.
                    val taskId = commandParameters.bundle.getLong("SCHEDULE_TASK_ID")
                    val taskType = commandParameters.bundle.getString("SCHEDULE_TASK_TYPE", "") ?: ""
                    val jobName = commandParameters.bundle.getString("SCHEDULE_JOB_NAME", "") ?: ""
                    val useCustomTaskNamePrefix = commandParameters.bundle.getBoolean(
                        "SCHEDULE_USE_TASK_PREFIX", false
                    )
                    ScheduleTaskCommand(
                        serviceLocator,
                        taskId,
                        taskType,
                        jobName,
                        Schedule.DEFAULT,
                        useCustomTaskNamePrefix
                    )
                }
                ExecutionType.RESET_TASKS -> ResetTasksCommand(serviceLocator)
                // END and STOP_MONITORING both pause; the other paired types below are likewise
                // aliases for one command.
                ExecutionType.END, ExecutionType.STOP_MONITORING -> PauseSdkCommand(serviceLocator)
                ExecutionType.TERMINATE -> ShutdownSdkCommand(serviceLocator)
                ExecutionType.FACTORY_RESET -> ResetSdkCommand(serviceLocator)
                ExecutionType.ENABLE_COLLECTION -> {
                    val consentGiven = commandParameters.bundle.getBoolean("CONSENT_GIVEN", false)
                    SetCollectionConsentCommand(serviceLocator, consentGiven)
                }
                ExecutionType.ENABLE_TRACKING, ExecutionType.ENABLE_SDK -> EnableTrackingCommand(serviceLocator)
                ExecutionType.DISABLE_TRACKING, ExecutionType.DISABLE_SDK -> DisableTrackingCommand(serviceLocator)
                ExecutionType.SET_APP_VISIBILITY -> {
                    val appVisible = commandParameters.bundle.getBoolean("APP_VISIBLE", false)
                    SetAppVisibilityCommand(serviceLocator, appVisible)
                }
                ExecutionType.START, ExecutionType.INITIALISE_TASKS, ExecutionType.RESCHEDULE_TASKS -> StartSdkCommand(serviceLocator)
                else -> return
            }
            // Reached only when a command was built, since any ExecutionType not listed returns at
            // else. The command is wrapped in a CommandRunnable together with this handler and the
            // parameters.
            serviceLocator.executor()
                .execute(CommandRunnable(this, command, commandParameters))
        }
    }

}
