package app.jobs

import com.raltatia.reflection.ReflectorListener
import org.json.JSONObject

/**
 * Hands a reflection run's outcome back to its job; a failure becomes {"ERROR": status}.
 */
class ReflectionListener(
    private val job: ReflectionJob,
    private val startTimeMillis: Long,
    private val taskName: String,
    private val taskId: Long
) : ReflectorListener {

    override fun onReflectionCompleted(result: JSONObject) {
        job.onReflectionResult(taskId, taskName, startTimeMillis, result.toString())
    }

    override fun onReflectionFailed(status: ReflectorListener.ReflectionStatus) {
        // A status named X is passed on as {"ERROR":"X"}, with the same start time a success would
        // carry.
        job.onReflectionResult(taskId, taskName, startTimeMillis, JSONObject().put("ERROR", status.name).toString())
    }
}
