package app.jobs

import app.core.DeviceSdk
import app.core.ServiceLocator
import app.db.sqlite.providerDataSource
import app.measure.callback.Job
import app.measure.callback.JobListener
import app.measure.callback.JobResult
import app.measurement.model.Config
import app.measurement.model.MeasurementConfig
import app.sdk.core.DatabaseKeyValueStore
import app.sdk.core.NetworkTrafficRepository
import app.sdk.core.SharedJobDataStore
import app.sdk.core.data.permission.ContextPermissionSource
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.data.telephony.telephonyRepository
import app.sdk.core.measurement.db.table.KeyValueTable
import app.storage.ConfigRepository
import app.task.scheduler.TaskExecutor
import app.task.scheduler.TaskScheduler
import app.task.scheduler.TestTasks
import e.c.b.d.network.NetworkTypeTrackerFactory
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import sdk.mobile.core.data.host.AndroidIpHostDetector
import sdk.mobile.core.data.test.TestFactory
import sdk.mobile.core.platform.device.test.upload.UploadProviderFactory
import sdk.mobile.core.platform.device.util.NetworkClientFactory
import sdk.mobile.core.platform.device.video.VideoResourceGetterFactory
import sdk.mobile.core.platform.ip.NetworkResource

/**
 * The parts the job tests build their jobs from, over the Robolectric application, and a task
 * whose config is the one given.
 */
class JobKit {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh locator per kit; each test class makes its own kit per test.
     */
    val locator = ServiceLocator().apply { attach(app) }
    val telephony = object : TelephonyFactory {
        override fun create() = telephonyRepository(locator)
    }
    val switcher = NetworkTypeTrackerFactory(locator.networkStateRepository(), telephony)
    val shared = SharedJobDataStore(DatabaseKeyValueStore(providerDataSource(), KeyValueTable))
    /**
     * One permission source serves both the TestFactory and its upload provider.
     */
    val testFactory = ContextPermissionSource(app, DeviceSdk()).let { permissions ->
        TestFactory(
            app, permissions, NetworkClientFactory(), AndroidIpHostDetector(), NetworkClientFactory(),
            UploadProviderFactory(app, null, permissions, DeviceSdk()),
            VideoResourceGetterFactory(NetworkClientFactory(), NetworkResource()), NetworkClientFactory(),
            locator.networkStateRepository(), null
        )
    }

    /** The default config with timeouts that a loopback answer on a busy machine always meets, then [change]d. */
    fun config(change: (MeasurementConfig) -> MeasurementConfig = { it }) =
        Config("", 3, 4, "hash-1", "cohort-1", change(MeasurementConfig.createDefault().let {
            it.copy(speedTestConfig = it.speedTestConfig.copy(
                downloadTimeoutMs = 60_000, latencyTimeoutMs = 60_000, latencyMaxDurationMs = 600_000, uploadTimeoutMs = 60_000
            ))
        }))

    /**
     * Answers only getConfigForTask, with the given config; any other call throws, naming the
     * method, so a job reaching for other config fails the test.
     */
    private fun task(config: Config) = TestTasks.task("jobs", 7L).copy(
        configRepository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConfigRepository::class.java)) { _, method, _ ->
            if (method.name == "getConfigForTask") config else throw UnsupportedOperationException(method.name)
        } as ConfigRepository
    )

    /**
     * Runs the job as the one job of task 7, whose config is [config], through a TaskExecutor that
     * keeps results in the locator's job result repository; returns the results kept and how the
     * task ended ("success" or its error).
     */
    fun runTask(job: Job, config: Config): Pair<List<JobResult>, String> {
        // Stays empty if neither callback is called.
        var end = ""
        val task = task(config).copy(jobs = listOf(job), jobResultRepository = locator.jobResultRepository)
        // For onTaskFailed the error string is the fourth argument; every call returns null.
        task.schedulerListener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TaskScheduler.Callback::class.java)) { _, method, args ->
            if (method.name == "onTaskFailed") end = args[3] as String
            if (method.name == "onTaskSuccess") end = "success"
            null
        } as TaskScheduler.Callback
        // Runs the task on this thread, so its results are stored by the time start returns.
        TaskExecutor({ it.run() }, TestTasks.unused(), NetworkTrafficRepository(), { "https://data.test/7" }, 60_000L).start(task, false)
        return locator.jobResultRepository.getResults(listOf(7L)) to end
    }

    /** Runs the job for task 7 of a task whose config is [config]; returns what it reported. */
    fun run(job: Job, config: Config): Recorder {
        val recorder = Recorder()
        // The task is set before execute, so the job reads its config through the proxy.
        job.setTask(task(config))
        job.setListener(recorder)
        // Task id 7 and name "jobs" match the task above, so results and shared values land under
        // id 7.
        job.execute(7L, "jobs", "https://data.test/7", false)
        return recorder
    }

    /**
     * Keeps every callback in the order it came, split by kind.
     */
    class Recorder : JobListener {
        val results = mutableListOf<JobResult>()
        val progress = mutableListOf<JobResult>()
        val errors = mutableListOf<String>()

        override fun onResult(jobName: String, result: JobResult) {
            results.add(result)
        }

        override fun onProgress(jobName: String, result: JobResult) {
            progress.add(result)
        }

        override fun onError(jobName: String, error: String) {
            errors.add(error)
        }
    }
}
