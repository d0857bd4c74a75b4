/*
 * Supplies fixed tasks and collaborators for the storage and scheduler tests. task() builds a
 * periodic task that needs Wi-Fi, starts on WIFI_ON, ends on POWER_CONNECTED and runs the PING and
 * UPLOAD jobs. Its triggers and jobs are taken from the shared maps, so the same names always give
 * identical instances. Collaborators are either real objects or proxies from unused(). A proxy
 * equals only itself, so two tasks holding the same proxy still compare equal.
 */
package app.task.scheduler

import app.core.ServiceLocator
import app.data.usage.TrafficStatsDataUsageReader
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.schedule.Schedule
import app.schedule.ScheduleType
import app.sdk.core.AppVisibilityRepository
import app.sdk.core.data.telephony.telephonyRepository
import app.stats.TaskDataUsageConfig
import app.storage.ConfigRepository
import app.storage.GdprConsentRepository
import app.storage.JobResultRepository
import app.storage.SharedJobDataRepository
import app.storage.TaskUsageRecorder
import app.trigger.BaseObserver
import app.trigger.TriggerType
import e.c.b.e.trigger.Trigger
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment

/**
 * Tasks for storage tests: one trigger instance per trigger type and one job per name, so a task
 * rebuilt from its stored names equals the one stored. Collaborators the tests never call are
 * bare proxies; the usage config is built over the first Robolectric application.
 */
object TestTasks {
    /**
     * Always matches and reports the type it was made for. The triggers map holds one of these per
     * TriggerType.
     */
    private class StateTrigger(private val state: TriggerType) : Trigger(object : BaseObserver() {}) {
        override fun triggerType() = state

        override fun matches() = true
    }

    /**
     * A job with only a name. The jobs map is keyed by that name, which is how stored tasks find
     * it again.
     */
    private class NamedJob(private val name: String) : Job(JobIdFactory()) {
        override fun getJobName() = name
    }

    /**
     * Any interface call other than equals and hashCode returns null, including toString. A method
     * with a primitive return type therefore throws when it is called on the proxy.
     */
    inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> null
            }
        } as T

    /**
     * Built once per TriggerType name, for example "WIFI_ON", so getValue on a stored name returns
     * the same instance every time.
     */
    val triggers: Map<String, Trigger> = TriggerType.values().associate { it.name to StateTrigger(it) }
    val jobs: Map<String, Job> = listOf("PING", "UPLOAD").associateWith { NamedJob(it) }
    val jobResults = unused<JobResultRepository>()
    val sharedJobData = unused<SharedJobDataRepository>()
    val consent = unused<GdprConsentRepository>()
    val visibility = AppVisibilityRepository()
    val usageConfig = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }.let {
        TaskDataUsageConfig(
            telephonyRepository(it), TrafficStatsDataUsageReader(), it.dateTimeRepository(), it.networkStateRepository(), 0
        )
    }
    val usage = unused<TaskUsageRecorder>()
    val config = unused<ConfigRepository>()

    /**
     * id defaults to the name's hashCode, so task("core") gives the same id on every call. Passing
     * only a state gives copies that differ in state alone.
     */
    fun task(name: String, id: Long = name.hashCode().toLong(), state: TaskState = TaskState.WAITING_FOR_TRIGGERS) = Task(
        id = id, name = name, type = "background",
        startTriggers = listOf(triggers.getValue("WIFI_ON")), endTriggers = listOf(triggers.getValue("POWER_CONNECTED")),
        schedule = Schedule(repeatPeriod = 60_000L, repeatCount = 3, type = ScheduleType.PERIODIC, isWifiRequired = true),
        jobs = listOf(jobs.getValue("PING"), jobs.getValue("UPLOAD")),
        jobResultRepository = jobResults, sharedJobDataRepository = sharedJobData, privacyRepository = consent,
        appVisibilityRepository = visibility, taskNetworkStatsCollectorFactory = usageConfig,
        taskStatsRepository = usage, configRepository = config,
        isEnabled = true, isRepeating = true, description = "", state = state, isExclusive = true
    )
}
