/*
 * Runs a reflection measurement when the task config carries a reflection config, and otherwise
 * reports an error result at once. The config counts as missing when its string form is empty or
 * an empty JSON object, "{}". With a config, ReflectionRunner gets a ReflectionListener holding
 * this job, the start time and the task identity, and onReflectionResult builds the result from
 * the runner's JSON. Both paths fill reflectionResult, call onFinish and then pass the result to
 * the listener.
 */
package app.jobs

import android.content.Context
import app.core.DeviceSdk
import app.core.ParentApplication
import app.jobs.results.ReflectionResult
import com.measurement.sdk.core.reflection.ReflectionRunner
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.storage.DateTimeRepository
import com.raltatia.reflection.ReflectorListener
import org.json.JSONObject

class ReflectionJob(
    private val context: Context,
    private val dateTimeRepository: DateTimeRepository,
    private val deviceSdk: DeviceSdk,
    private val sdkVersionCode: String,
    private val parentApplication: ParentApplication,
    private val versionCode: Int,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    /**
     * It is unset until one of the two paths assigns it, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var reflectionResult: ReflectionResult
    private val jobName = JobType.REFLECTION.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val startTimeMillis = System.currentTimeMillis()
        val config = task.config
        val reflection = config.measurementConfig.reflectionConfig

        val isConfigValid = reflection.reflection.toString().isNotEmpty() &&
            reflection.reflection.toString() != "{}"

        if (isConfigValid) {
            // This path neither finishes the job nor notifies the listener here; execute returns
            // once run() returns.
            ReflectionRunner(context, reflection, ReflectionListener(this, startTimeMillis, taskName, taskId)).run()
        } else {
            val errorCode = ReflectorListener.ReflectionStatus.CONFIGURATION_NOT_PROVIDED.name
            // The error payload is a JSON object with a single ERROR key holding the status name
            // CONFIGURATION_NOT_PROVIDED.
            val result = JSONObject()
            result.put("ERROR", errorCode)

            reflectionResult = ReflectionResult(
                this.jobId,
                taskId,
                taskName,
                jobName,
                this.dataEndpoint,
                startTimeMillis,
                parentApplication.appVersionCode().toString(),
                sdkVersionCode,
                versionCode,
                deviceSdk.release,
                deviceSdk.sdkVersion.toString(),
                parentApplication.appVersionCode(),
                config.cohortId,
                config.metaId,
                config.configId,
                config.configHash,
                result.toString()
            )
            // The error result reaches the listener twice: first as progress, then, after
            // onFinish, as the final result.
            listener?.onProgress(jobName, reflectionResult)
            super.onFinish(taskId, taskName)
            listener?.onResult(jobName, reflectionResult)
        }
    }
    /**
     * Delivers the outcome of a run started with a config: [reflection] is the runner's JSON.
     */
    fun onReflectionResult(taskId: Long, taskName: String, startTimeMillis: Long, reflection: String) {
        // task and dataEndpoint come from the base Job as set by execute, so this must run after
        // execute on the same instance. The start time is the one passed in from execute, not a
        // new reading.
        val config = task.config
        reflectionResult = ReflectionResult(
            this.jobId,
            taskId,
            taskName,
            jobName,
            this.dataEndpoint,
            startTimeMillis,
            parentApplication.appVersionCode().toString(),
            sdkVersionCode,
            versionCode,
            deviceSdk.release,
            deviceSdk.sdkVersion.toString(),
            parentApplication.appVersionCode(),
            config.cohortId,
            config.metaId,
            config.configId,
            config.configHash,
            reflection
        )
        super.onFinish(taskId, taskName)
        listener?.onResult(jobName, reflectionResult)
    }
}
