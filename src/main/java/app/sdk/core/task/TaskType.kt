/*
 * Lists the kinds of task; SPEED is its only constant.
 */
package app.sdk.core.task

enum class TaskType { SPEED }
