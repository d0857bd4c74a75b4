/*
 * Writes debug messages to the Android log under the tag TaskScheduler.
 */
package app.task.scheduler

import android.util.Log

fun logd(message: String) {
    Log.d("TaskScheduler", message)
}
