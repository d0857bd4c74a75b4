package app.task.scheduler

import android.content.Context
import android.os.Bundle
import app.sdk.core.NetworkTrafficRepository
import app.common.crash.CrashReporter
import app.trigger.BaseObserver
import app.measure.callback.JobResult
import app.job.JobResultProcessor
import app.schedule.ScheduleMechanisms
import app.secrets.SdkProcessChecker
import app.scheduling.ServiceStarter
import app.storage.CompletedTasksRepository
import app.storage.DateTimeRepository
import app.storage.GdprConsentRepository
import app.storage.SentResultsRepository
import app.storage.TaskRepository
import app.task.factory.TaskFactory
import e.c.b.e.trigger.TriggerChecker
import e.c.b.e.trigger.TriggerMonitor
import e.c.b.e.trigger.TriggerRegistry

/**
 * Decides what happens to a task when it is executed and when a run ends. Work on stored tasks is
 * serialized by [lock]. The lock is a reentrant monitor, so executeTask can be called from
 * runPendingTasks, runSortedTasks or handleTaskCompletion while the lock is held.
 */
class TaskDispatcher(
    val context: Context,
    val sdkProcessChecker: SdkProcessChecker,
    val taskExecutor: TaskExecutor,
    val taskRepository: TaskRepository,
    val completedTasksRepository: CompletedTasksRepository,
    val sentResultsRepository: SentResultsRepository,
    val executionChecker: ExecutionChecker,
    val triggerChecker: TriggerChecker,
    val triggerRegistry: TriggerRegistry,
    triggerMonitor: TriggerMonitor,
    val jobResultProcessor: JobResultProcessor,
    val taskFactory: TaskFactory,
    val dateTimeRepository: DateTimeRepository,
    val privacyRepository: GdprConsentRepository,
    val scheduleMechanisms: ScheduleMechanisms,
    val networkTrafficRepository: NetworkTrafficRepository,
    val crashReporter: CrashReporter,
) : TaskScheduler.Callback, TriggerMonitor.TriggerListener {

    /**
     * Keyed by task name and guarded by its own monitor. An entry is removed after its task's
     * completion has been handled once.
     */
    val taskListeners = HashMap<String, TaskListener>()
    val lock = Any()

    init {
        // This scheduler receives trigger changes through onTriggerChanged.
        triggerMonitor.triggerListener = this

        // In the SDK process, update all known triggers
        val sdkChecker = executionChecker.sdkChecker
        // The trigger registry is refreshed only in the SDK process, under the registry
        // state's monitor so the snapshot and update are not interleaved with other registry
        // changes.
        if (sdkChecker.getCurrentProcessName() == sdkChecker.getPackageName() + ":raltatia_sdk") {
            synchronized(triggerRegistry.state()) {
                triggerRegistry.update(triggerRegistry.state().all(), false)
            }
        }

        // runSortedTasks repeats this registration, so a later consent change applies before tasks
        // run.
        triggerRegistry.register(privacyRepository.isGdprConsentGiven)
    }

    /**
     * Executes a task based on its current state and execution conditions
     * Handles task validation, execution state management, and trigger registration
     */
    fun executeTask(task: Task, taskListener: TaskListener? = null, ignoreLimit: Boolean = false) {
        synchronized(lock) {
            val isNetworkAvailable = sdkProcessChecker.isNetworkAvailable()

            // Non-immediate tasks run here only when the network is available
            if (isNetworkAvailable || task.schedule.isImmediate) {
                // Skip already completed tasks
                if (completedTasksRepository.containsTaskId(task.id)) {
                    return
                }

                // Skip blocked tasks
                if (!executionChecker.dependenciesChecker.hasRequiredClasses(task)) {
                    return
                }

                // Register new non-immediate tasks
                if (!task.schedule.isImmediate) {
                    // The isScheduled check stops a task from being inserted twice. Duplicates by
                    // name are reported and collapsed in removeDuplicateTasks.
                    if (!taskRepository.isScheduled(task)) {
                        taskRepository.insertTask(task)
                    }

                    // Triggers are registered on every pass, including for tasks that are already
                    // stored.
                    registerTaskTriggers(task)
                }

                // Determine execution state
                val executionState = executionChecker.evaluate(task, ignoreLimit)

                // Execute based on state
                when (executionState) {
                    // READY_TO_START runs in the background and CAN_START in the foreground. The
                    // foreground flag decides whether results reach the callback as they come.
                    ExecutionState.READY_TO_START -> startTask(task, false)
                    ExecutionState.CAN_START -> startTask(task, true)
                    ExecutionState.READY_TO_EXECUTE, ExecutionState.CAN_EXECUTE -> enqueueTask(task)
                    ExecutionState.WAITING_FOR_TRIGGERS-> {
                        // A copy is stored so the caller's task instance keeps its state.
                        val copy = task.copy()
                        copy.state = TaskState.WAITING_FOR_TRIGGERS
                        taskRepository.updateTask(copy)
                    }

                    ExecutionState.ALREADY_IN_PROGRESS,
                    ExecutionState.CANT_EXECUTE_BEFORE_END_OF_LAST_RUN -> {
                        // Nothing to do
                    }
                }
            } else {
                // Without network, a non-immediate task is neither stored nor evaluated. Only the
                // service is started, with an empty bundle.
                ServiceStarter.INSTANCE.start(context, Bundle())
            }
        }
    }

    /**
     * Handles task failure by updating completion state and reporting result
     */
    override fun onTaskFailed(taskName: String, jobName: String, task: Task, error: String) {
        handleTaskCompletion(task, success = false)
        jobResultProcessor.reportFailure(taskName, jobName, error)
    }

    /**
     * Handles successful task completion and reports result for immediate tasks
     */
    override fun onTaskSuccess(taskName: String, task: Task, result: JobResult) {
        if (task.schedule.isImmediate) {
            // Only immediate tasks pass their final result to the callback here; scheduled tasks
            // do not.
            jobResultProcessor.callbacks.current()?.onResult(taskName, result)
        }
        handleTaskCompletion(task, success = true)
    }

    /**
     * Handles task cancellation by either notifying callback or updating repository
     */
    override fun onTaskCanceled(taskName: String, task: Task) {
        if (task.schedule.isImmediate) {
            jobResultProcessor.callbacks.current()?.onJobCleared(taskName)
        } else {
            taskRepository.updateTask(task)
        }
    }

    /**
     * Handles task interruption by updating completion state and notifying callback
     */
    override fun onTaskInterrupted(taskName: String, task: Task) {
        // An interruption is handled as a failed run, so the completion and reschedule rules
        // apply. Only immediate tasks also report "manual-stop".
        handleTaskCompletion(task, success = false)
        if (task.schedule.isImmediate) {
            jobResultProcessor.reportFailure(
                taskName,
                "manual-stop",
                "Task Interrupted"
            )
        }
    }

    /**
     * Handles changes in trigger state by updating task status and scheduling execution
     */
    override fun onTriggerChanged(triggerDataSource: BaseObserver) {
        val sdkChecker = executionChecker.sdkChecker
        // Trigger changes are handled only in the SDK process, matching the registry update
        // done in init.
        if (sdkChecker.getCurrentProcessName() != sdkChecker.getPackageName() + ":raltatia_sdk") {
            return // Nothing to do outside the SDK process
        }

        synchronized(lock) {
            // Check task triggers, then run pending tasks
            checkTaskTriggers()
            runPendingTasks()
        }
    }

    /**
     * Passes a job result to the registered callback when [foreground] is set
     */
    override fun onTaskResult(
        taskName: String,
        jobName: String,
        result: JobResult,
        foreground: Boolean,
    ) {
        if (foreground) {
            jobResultProcessor.callbacks.current()?.onThrottledResult(taskName, jobName, result)
        }
    }

    /**
     * Passes a job completion to the registered callback when [foreground] is set
     */
    override fun onJobComplete(
        taskName: String,
        jobName: String,
        result: JobResult?,
        foreground: Boolean,
    ) {
        if (foreground) {
            jobResultProcessor.callbacks.current()?.onJobStatus(taskName, jobName, result)
        }
    }

    /**
     * Each duplicate is removed and reinserted, so the stored count for a name is expected to
     * collapse to one; the report fires once per duplicate entry in the list.
     */
    fun removeDuplicateTasks(tasks: List<Task>) {
        tasks.forEach { task ->
            val duplicateTasks = tasks.filter { it.name == task.name }
            val count = duplicateTasks.size

            if (duplicateTasks.size > 1) {
                val errorMessage = "Task ${task.name} has $count items, instead of 1"
                crashReporter.report(errorMessage)

                taskRepository.removeTask(task)
                taskRepository.insertTask(task)
            }
        }
    }

    /**
     * Runs all stored non-immediate tasks after removing duplicates
     */
    fun runPendingTasks() {
        synchronized(lock) {
            // Network traffic counters restart when no task is active.
            if (taskRepository.getRunningTasks().isEmpty()) {
                networkTrafficRepository.reset()
            }

            val tasks = taskRepository.getScheduledTasks()
            removeDuplicateTasks(tasks)
            // The repository is read again so the loop sees the list after duplicates were
            // collapsed.
            taskRepository.getScheduledTasks().forEach { task ->
                if (!task.schedule.isImmediate) {
                    // Each stored task goes through the full executeTask checks with the default
                    // listener and limit.
                    executeTask(task)
                }
            }
        }
    }

    fun startTask(task: Task, foreground: Boolean) {
        // resetTaskForRun has already written the time-stamped copy for non-immediate tasks before
        // the task is marked started.
        val reset = resetTaskForRun(task)
        // The executor's run reports its outcome to the task's listener, so without this no
        // completion would be handled.
        reset.schedulerListener = this
        // The stored task is marked started while the executor receives the time-stamped copy.
        taskRepository.markTaskStarted(task)
        taskExecutor.start(reset, foreground)
    }

    fun enqueueTask(task: Task) {
        val reset = resetTaskForRun(task)
        reset.schedulerListener = this
        // The task is handed to the alarm scheduler and does not start now.
        taskExecutor.enqueue(reset)
    }

    fun checkTaskTriggers() {
        val activeTasks = taskRepository.getRunningTasks()
        activeTasks.forEach { task ->
            val hasCompletedTrigger = task.endTriggers.any { trigger ->
                trigger.matches()
            }

            // A satisfied trigger marks the task as triggered and cancels its current run; the
            // listener is attached only for the duration of that cancel.
            if (hasCompletedTrigger) {
                task.schedulerListener = this
                task.setTriggered(true)
                taskExecutor.cancel(task)
                task.schedulerListener = null
            }
        }
    }

    fun registerTaskTriggers(task: Task) {
        // Triggers are registered when the task is not privacy sensitive or consent was granted;
        // otherwise none are registered.
        val shouldRegisterTriggers = !task.schedule.isPrivacySensitive ||
                privacyRepository.isGdprConsentGiven

        if (shouldRegisterTriggers) {
            // Both trigger lists are registered in the same way; triggers are skipped only for
            // privacy-sensitive tasks without consent.
            triggerRegistry.update(task.registeredTriggers, true)
            triggerRegistry.update(task.triggers, true)
        }
    }

    /**
     * Resets all active tasks by cancelling them and updating their status in the repository
     */
    fun resetTasks() {
        // Each active task is set to UNSCHEDULED before cancelling, which also prevents
        // handleTaskCompletion from rescheduling it.
        taskRepository.getRunningTasks().forEach { task ->
            task.state = TaskState.UNSCHEDULED
            // cancel reports an interruption only when the task carries a listener. Because the
            // state is UNSCHEDULED, any completion that follows does not reschedule the task.
            taskExecutor.cancel(task)

            val resetTask = taskExecutor.reset(task)
            taskRepository.removeRunningTask(resetTask)
        }
    }

    /**
     * Cancels tasks that are no longer present in the updated task list
     * Only removes tasks that don't exist in the new configuration
     */
    fun cancelRemovedTasks(updatedTasks: List<Task>) {
        // Find and cancel tasks not in updated list
        taskRepository.getScheduledTasks().forEach { task ->
            val existsInUpdated = updatedTasks.any { it.name == task.name }
            if (!existsInUpdated) {
                // Tasks are compared by name only, so a task kept under the same name stays stored
                // even if its other fields changed.
                cancelTask(task)
            }
        }
    }

    fun cancelTask(task: Task) {
        taskExecutor.cancel(task)
        taskRepository.removeTask(task)
        // isEnd is false here, unlike in clearAllTasks.
        triggerRegistry.unregister(task.registeredTriggers, isEnd = false)
        triggerRegistry.unregister(task.triggers, isEnd = false)
    }

    /**
     * Executes scheduled tasks in chronological order by their scheduled time
     * Uses synchronization to handle concurrent access and ensures proper execution order
     */
    fun runSortedTasks() {
        synchronized(lock) {
            // Tasks run earliest scheduled time first, ignoring the execution limit.
            val sortedTasks = taskRepository.getScheduledTasks().sortedWith(TaskTimeComparator())
            triggerRegistry.register(privacyRepository.isGdprConsentGiven)
            sortedTasks.forEach { task ->
                executeTask(task, ignoreLimit = true)
            }
        }
    }

    /**
     * Runs every other stored task that requires the network. Each one still passes all of
     * executeTask's checks.
     */
    fun runDependentTasks(task: Task) {
        // Find other tasks that require the network
        val dependentTasks = taskRepository.getScheduledTasks().filter {
            // The finished task is excluded by name so it does not run itself again.
            it.name != task.name && it.requiresNetwork
        }

        // Execute them with the default arguments
        dependentTasks.forEach { dependentTask ->
            executeTask(dependentTask)
        }
    }

    /**
     * Checks the task's job sequence unless [triggered] is true
     * Returns false only when both the start and end jobs are found and the start job comes first
     */
    fun isTaskOrderValid(triggered: Boolean, task: Task): Boolean {
        if (triggered) {
            return true
        }

        val startJobId = task.startJobId
        val endJobId = task.endJobId

        // Check job order if both start and end jobs are defined
        return if (endJobId.isNotEmpty() && startJobId != null) {
            val jobIds = task.jobs.map { it.jobName }
            val startIndex = jobIds.indexOf(startJobId)
            val endIndex = jobIds.indexOf(endJobId)

            // Returns false only when both jobs exist and the start job precedes the end job, e.g.
            // jobs [a, b, c] with start a and end c give indexes 0 < 2 and so false; a missing job
            // (index -1) gives true.
            !(startIndex != -1 && endIndex != -1 && startIndex < endIndex)
        } else {
            true // No order check needed if jobs aren't defined
        }
    }

    /**
     * Resets and cancels all tasks in the system
     * Clears completed tasks, sent results, and unregisters all triggers
     */
    fun clearAllTasks() {
        resetTasks()

        // Tasks still stored after resetTasks are cancelled and reset as well, but are not
        // deleted.
        taskRepository.getScheduledTasks().forEach { task ->
            taskExecutor.cancel(task)
            taskExecutor.reset(task)
        }

        completedTasksRepository.clear()
        sentResultsRepository.clear()

        // isEnd is true here, unlike cancelTask, as all triggers are being torn down.
        synchronized(triggerRegistry.state()) {
            // The registry state is snapshotted under its own monitor, as in init.
            triggerRegistry.unregister(triggerRegistry.state().all(), isEnd = true)
        }
    }

    /**
     * Handles task completion for both successful and failed tasks
     * Updates completion status, resets executor, and reschedules the task when its schedule allows
     */
    fun handleTaskCompletion(task: Task, success: Boolean) {
        synchronized(lock) {
            // Initial setup and cleanup
            completedTasksRepository.addTask(task)

            // The reset copy is kept for the reschedule decision because the original task is
            // deleted from the repository on the next line.
            val resetTask = taskExecutor.reset(task)
            taskRepository.removeRunningTask(task)

            // Handle network task cleanup
            if (task.requiresNetwork) {
                // Any network task finishing resets traffic counters; only successful scheduled
                // ones record the last-run time.
                networkTrafficRepository.reset()
                if (success && !task.schedule.isImmediate) {
                    val currentTime = dateTimeRepository.currentTimeMillis()
                    taskRepository.setLastIntensiveTaskRunTime(currentTime)
                }
            }

            // Determine if task should be rescheduled
            val taskIndex = taskRepository.indexOf(resetTask)

            // A task is rescheduled only while it is still in the repository, not unscheduled and
            // not immediate; then a limit of -1 means unlimited, a recurring schedule always
            // qualifies, and a limit of 0 never does. Otherwise the task's repository index must
            // stay below the limit, so with limit 3 indexes 0, 1 and 2 reschedule and 3 does not.
            val canReschedule = taskIndex != -1
                    && resetTask.state != TaskState.UNSCHEDULED
                    && !resetTask.schedule.isImmediate
                    && (resetTask.schedule.repeatCount == -1 || resetTask.schedule.isRecurring ||
                    (resetTask.schedule.repeatCount != 0 && taskRepository.indexOf(
                resetTask
            ) < resetTask.schedule.repeatCount))

            // Reschedule task if conditions are met
            val finalTask = if (canReschedule) {
                // A successful run skips the order check, so it is always rescheduled with a new
                // time; a failed run keeps its old schedule when the start job precedes the end
                // job.
                val isOrderValid = isTaskOrderValid(success, task)
                // rescheduleTask receives the repository index and computes the next time for
                // execution index + 1.
                val taskToReschedule = if (isOrderValid) rescheduleTask(
                    resetTask,
                    taskIndex
                ) else resetTask
                // The listener is cleared before the run copy is made.
                resetTask.schedulerListener = null

                // Create and update new task instance
                val updatedTask = taskFactory.createRunCopy(taskToReschedule)
                taskRepository.updateTask(updatedTask)

                // Recurring tasks are parked as waiting for triggers and are not run right away;
                // the early return also skips the dependent-task run and listener notification
                // below.
                if (updatedTask.schedule.isRecurring) {
                    updatedTask.copy()
                        .apply { state = TaskState.WAITING_FOR_TRIGGERS }
                        .let { taskRepository.updateTask(it) }
                    // Returning from inside synchronized still releases the lock, but the listener
                    // for this task is neither notified nor removed on this path.
                    return
                }

                if (isOrderValid) {
                    // This re-enters [lock]. The run copy goes through the full checks again.
                    executeTask(updatedTask)
                }

                taskToReschedule
            } else {
                // Tasks whose name starts with "custom" are fully cancelled and removed when they
                // cannot be rescheduled.
                if (resetTask.name.startsWith("custom")) {
                    cancelTask(resetTask)
                }
                resetTask
            }

            // Run other network tasks after a successful completion
            if (success) runDependentTasks(finalTask)

            // Notify listeners
            synchronized(taskListeners) {
                // Removing the entry keeps a registered listener from being told more than once.
                taskListeners[resetTask.name]?.onTaskFinished(resetTask.id)
                taskListeners.remove(resetTask.name)
            }
        }
    }

    /**
     * Reschedules a task by creating a new instance with updated time
     */
    fun rescheduleTask(task: Task, previousTaskIndex: Int): Task {
        // Calculate next execution time
        val nextExecutionCount = previousTaskIndex + 1
        // The count is one past the index, so index 0 asks for the schedule of the first repeat,
        // count 1.
        val scheduleMechanism = scheduleMechanisms.mechanismFor(task.schedule)
        val nextScheduleTime = scheduleMechanism.nextSchedule(
            schedule = task.schedule,
            count = nextExecutionCount,
            time = dateTimeRepository.currentTimeMillis()
        )

        // Create new task instance with updated schedule
        val scheduledTask = task.copy(
            lastUpdate = ((task.name.hashCode() * 1L) + dateTimeRepository.currentTimeMillis()),
            schedule = nextScheduleTime,
        )

        taskRepository.updateTask(scheduledTask)

        return scheduledTask
    }

    /**
     * Prepares a task for execution by stamping its schedule with the current time
     * Updates non-immediate tasks in the repository and returns the prepared task instance
     */
    fun resetTaskForRun(task: Task): Task {
        // Every run, started or enqueued, is stamped with the current time.
        val scheduleWithReset = task.schedule
            .copy(startTimeSync = dateTimeRepository.currentTimeMillis())

        val preparedTask = task.copy(
            schedule = scheduleWithReset,
        )

        // Immediate tasks are never written to the repository.
        if (!scheduleWithReset.isImmediate) {
            taskRepository.updateTask(preparedTask)
        }

        return preparedTask
    }


    /**
     * Orders tasks by schedule time ascending.
     */
    private class TaskTimeComparator : Comparator<Task> {
        override fun compare(left: Task, right: Task): Int {
            // sortedWith is stable, so tasks with equal times keep their repository order.
            return compareValues(left.schedule.scheduleExecutionTime, right.schedule.scheduleExecutionTime)
        }
    }
}
