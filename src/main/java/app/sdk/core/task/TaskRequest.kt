package app.sdk.core.task

/** What a task is asked to run with: its trigger, "manual" for a run the user started. */
class TaskRequest(@JvmField val trigger: String)
