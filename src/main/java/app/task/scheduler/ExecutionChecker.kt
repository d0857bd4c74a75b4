/*
 * Decides whether a scheduled task should run now, run later, wait for triggers or do nothing, and
 * turns that decision into the ExecutionState the dispatcher acts on. decideState walks an ordered
 * chain of checks under a lock, and the first match wins. The early checks cover config, required
 * classes, completion, running state, consent, stored results and mechanism progress. The later
 * ones cover traffic, the retry window, Wi-Fi rules and triggers. Its result then goes through
 * CrossTaskDelayChecker, which may hold back or release a ready task, and evaluate adds a
 * repeat-count limit before the chain.
 */
package app.task.scheduler

import app.measurement.model.ConnectionState
import app.sdk.core.NetworkTrafficRepository
import app.secrets.SdkProcessChecker
import app.storage.CompletedTasksRepository
import app.storage.ConfigRepository
import app.storage.DateTimeRepository
import app.storage.GdprConsentRepository
import app.storage.JobResultRepository
import app.storage.TaskRepository
import app.schedule.ScheduleMechanisms
import e.c.b.e.trigger.TriggerChecker
import app.trigger.TriggerType
import cellular.task.check.JobClassChecker

class ExecutionChecker(
    val sdkChecker: SdkProcessChecker,
    val triggerChecker: TriggerChecker,
    val taskRepository: TaskRepository,
    val completedTasksRepository: CompletedTasksRepository,
    val dateTimeRepository: DateTimeRepository,
    val deviceStateSource: DeviceStateSource,
    val jobResultRepository: JobResultRepository,
    val privacyRepository: GdprConsentRepository,
    val configRepository: ConfigRepository,
    val scheduleMechanisms: ScheduleMechanisms,
    val networkTrafficRepository: NetworkTrafficRepository,
    val dependenciesChecker: JobClassChecker,
    val crossTaskDelayExecutionChecker: CrossTaskDelayChecker
) {

    /**
     * Held by decideState for the whole chain, including the cross-task pass, so concurrent
     * decisions run one at a time.
     */
    private val lock = Any()

    /**
     * Only Wi-Fi-required tasks can be blocked. A task that never ran (lastSuccessfulExecutionTime -1) or
     * ran under 12 hours ago is always blocked, and the !! throws if no POWER_CONNECTED trigger is
     * found.
     */
    private fun isBlockedByNetwork(task: Task): Boolean {
        if (task.schedule.isWifiRequired) {
            val serviceLocator = deviceStateSource.serviceLocator
            serviceLocator.dateTimeRepository()
            val now = System.currentTimeMillis()

            val wifiTransportState = serviceLocator.networkStateRepository().getWiFiConnectionState()
            val isCharging = serviceLocator.triggerRegistryDataSource()
                .find(TriggerType.POWER_CONNECTED)!!.matches()
            val schedule = task.schedule
            logd(task.logTag() + " wifiTransportState: $wifiTransportState")
            logd(task.logTag())

            // Example: a last success 50 hours ago is 180_000_000 ms, which lands in the
            // 42-hour-to-3-day band, so the task may run only on connected Wi-Fi. A negative gap,
            // from a last time later than now, also falls to else and blocks.
            val canExecute = if (schedule.lastSuccessfulExecutionTime > -1L) {
                val sinceLastExecution = now - schedule.lastSuccessfulExecutionTime
                when (sinceLastExecution) {
                    // 3 days or more
                    in 259_200_000L..Long.MAX_VALUE -> true
                    // 42 hours up to 3 days: Wi-Fi only
                    in 151_200_000L until 259_200_000L -> wifiTransportState == ConnectionState.CONNECTED
                    // 12 up to 42 hours: Wi-Fi and charging
                    in 43_200_000L until 151_200_000L ->
                        wifiTransportState == ConnectionState.CONNECTED && isCharging
                    else -> false
                }
            } else {
                false
            }
            return !canExecute
        }
        return false
    }

    /**
     * The backoff delay is the linear one for policy 0 and the exponential one otherwise. It
     * counts as ended when that delay is zero or the task is already waiting for triggers.
     * Wi-Fi-required tasks never pass here, so without ignoreDelay they end at EXECUTE_LATER.
     */
    private fun canExecuteNow(task: Task): Boolean {
        val schedule = task.schedule
        val delay = if (schedule.backoffPolicy == 0) schedule.linearDelay else schedule.exponentialDelay
        val backoffDelayEnded = delay == 0L || task.state == TaskState.WAITING_FOR_TRIGGERS
        return backoffDelayEnded && !task.schedule.isWifiRequired && triggerChecker.canTrigger(task)
    }

    // Is delay in range?
    fun isWithinRetryWindow(task: Task): Boolean {
        val schedule = task.schedule
        return schedule.linearDelay < 30_000L && schedule.exponentialDelay < 30_000L
    }

    fun decideState(task: Task, fromTrigger: Boolean): ExecutionResult {
        return synchronized(lock) {
            logd(task.logTag())
            logd(task.logTag())
            logd(task.schedule.type.name)

            // Asked of the mechanism that handles this schedule; when true, a triggerable task
            // skips the retry window and the backoff test.
            var ignoreDelay = scheduleMechanisms.mechanismFor(task.schedule).ignoresDelay(task.schedule)



            val state = when {
                // Missing config or a disabled SDK stops every task before any other check.
                !configRepository.hasConfig() || !configRepository.isSdkEnabled() -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOTHING
                }

                !dependenciesChecker.hasRequiredClasses(task) -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOTHING
                }

                // 0. Check if task is completed
                completedTasksRepository.containsTaskId(task.taskId) -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOTHING
                }

                // 1. Check if the task is already running
                taskRepository.isRunning(task) -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOTHING
                }

                // 2. Check if the task requires user consent
                task.schedule.requiresConsent && !privacyRepository.isGdprConsentGiven -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOT_HAVE_CONSENT
                }

                // 3. Check if the task result from a previous execution exists
                jobResultRepository.containsResult(task.taskId, task.jobClass) -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOTHING
                }

                scheduleMechanisms.mechanismFor(task.schedule).isInProgress(task.schedule) -> {
                    logd(task.logTag())
                    ExecutionResult.DO_NOTHING
                }

                else -> {
                    // An exclusive task yields while this traffic flag is set; non-exclusive tasks
                    // ignore it.
                    val isNetworkTrafficInProgress = networkTrafficRepository.flag.get()
                    logd(task.logTag())
                    logd(task.logTag())

                    when {
                        task.isExclusive && isNetworkTrafficInProgress -> {
                            logd(task.logTag())
                            ExecutionResult.DO_NOTHING
                        }

                        // Trigger-initiated calls skip the retry-window and Wi-Fi checks below and
                        // go straight to trigger resolution.
                        fromTrigger -> {
                            logd(task.logTag())
                            resolveStateOnTrigger(task, ignoreDelay)
                        }

                        // When a delay is 30 seconds or more, a task that has succeeded before and
                        // allows retry waits, and any other task is handed back for scheduling.
                        !ignoreDelay && !isWithinRetryWindow(task) -> {
                            logd(task.logTag())
                            logd(task.logTag())
                            if (task.schedule.lastSuccessfulExecutionTime > -1 && task.allowsRetry) {
                                ExecutionResult.DO_NOTHING
                            } else {
                                logd(task.logTag())
                                ExecutionResult.SCHEDULE
                            }
                        }

                        isBlockedByNetwork(task) -> {
                            logd(task.logTag())
                            ExecutionResult.DO_NOTHING
                        }

                        // Past this point the Wi-Fi rules are met, so only triggers, ignoreDelay
                        // and backoff decide; the next branch is reached only when triggers could
                        // fire.
                        !triggerChecker.canTrigger(task) -> {
                            logd(task.logTag())
                            ExecutionResult.WAITING_FOR_TRIGGERS
                        }

                        triggerChecker.canTrigger(task) && ignoreDelay -> {
                            logd(task.logTag())
                            ExecutionResult.EXECUTE_IMMEDIATELY_IGNORE_DELAY
                        }

                        canExecuteNow(task) -> {
                            logd(task.logTag())
                            logd(task.logTag())
                            ExecutionResult.EXECUTE_IMMEDIATELY
                        }

                        else -> {
                            logd(task.logTag())
                            logd(task.logTag())
                            logd(task.logTag() + " Task state is " + task.state)
                            ExecutionResult.EXECUTE_LATER
                        }
                    }
                }
            }
            // The cross-task pass sees every result but only alters EXECUTE_IMMEDIATELY and
            // EXECUTE_LATER, and only for tasks flagged for it.
            crossTaskDelayExecutionChecker.getCrossTaskState(task, state)
        }
    }

    /**
     * The decision as TaskDispatcher acts on it. A periodic task whose schedule has run its repeat
     * count (when that is above 0) starts no more runs unless [ignoreLimit] is set.
     */
    fun evaluate(task: Task, ignoreLimit: Boolean): ExecutionState {
        val schedule = task.schedule
        // Example: a non-recurring schedule with repeatCount 3 and currentExecutionCount 3 is
        // refused here without running decideState; repeatCount 0 disables the limit.
        if (!ignoreLimit && !schedule.isRecurring && schedule.repeatCount > 0 && schedule.currentExecutionCount >= schedule.repeatCount) {
            return ExecutionState.CANT_EXECUTE_BEFORE_END_OF_LAST_RUN
        }
        // Always decided as not coming from a trigger, so the retry window and Wi-Fi rules apply.
        // The when covers every ExecutionResult value, so a new value must be mapped here before
        // this compiles.
        return when (decideState(task, false)) {
            ExecutionResult.EXECUTE_IMMEDIATELY, ExecutionResult.EXECUTE_IMMEDIATELY_IGNORE_DELAY ->
                if (schedule.isImmediate) ExecutionState.CAN_START else ExecutionState.READY_TO_START
            ExecutionResult.SCHEDULE -> ExecutionState.READY_TO_EXECUTE
            ExecutionResult.EXECUTE_LATER -> ExecutionState.CAN_EXECUTE
            ExecutionResult.WAITING_FOR_TRIGGERS -> ExecutionState.WAITING_FOR_TRIGGERS
            // Consent refusals are reported with the same state as every other do-nothing outcome.
            ExecutionResult.DO_NOTHING, ExecutionResult.DO_NOT_HAVE_CONSENT -> ExecutionState.ALREADY_IN_PROGRESS
        }
    }

    /**
     * Repeats the final trigger, ignore-delay and backoff choice of decideState without its
     * retry-window and Wi-Fi checks.
     */
    private fun resolveStateOnTrigger(
        task: Task,
        ignoreDelay: Boolean
    ): ExecutionResult {
        return when {
            // are triggers ok?
            !triggerChecker.canTrigger(task) -> {
                logd(task.logTag())
                ExecutionResult.WAITING_FOR_TRIGGERS
            }

            triggerChecker.canTrigger(task) && ignoreDelay -> {
                logd(task.logTag())
                ExecutionResult.EXECUTE_IMMEDIATELY_IGNORE_DELAY
            }
            // can execute immediately?
            canExecuteNow(task) -> {
                logd(task.logTag())
                logd(task.logTag())
                ExecutionResult.EXECUTE_IMMEDIATELY
            }

            else -> {
                logd(task.logTag())
                logd(task.logTag())
                logd(task.logTag() + " Task state is " + task.state)
                ExecutionResult.EXECUTE_LATER
            }
        }
    }
}
