/*
 * Enumerates task states; completion handling never reschedules a task whose state is UNSCHEDULED.
 */
package app.task.scheduler

enum class TaskState {
    WAITING_FOR_TRIGGERS,
    READY,
    STARTED,
    COMPLETED,
    STOPPED,
    UNSCHEDULED,
    ERROR;

    companion object
}
