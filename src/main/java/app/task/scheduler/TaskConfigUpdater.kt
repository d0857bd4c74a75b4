/*
 * Keeps the stored measurement config usable and current, falling back to a config bundled as a
 * raw resource. refresh takes one of three paths: it repairs an invalid config by loading the
 * bundled one, runs stored tasks while the trigger registry reports nothing triggered, or forces a
 * reload when the config lists tasks but none are scheduled. loadConfig parses JSON, merges
 * bundled tasks into it, pushes the task config into the trigger registry and stores the result.
 * For a new or forced config it also records the fetch time and optionally reschedules.
 */
package app.task.scheduler

import android.content.Context
import app.common.crash.CrashReporter
import app.measurement.model.ConfigResult
import app.measurement.model.TaskItemConfig
import app.storage.ConfigRepository
import app.storage.DateTimeRepository
import app.storage.TaskRepository
import e.c.b.e.trigger.TriggerRegistry
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject
import video.config.store.ConfigParser

class TaskConfigUpdater(
    val context: Context,
    val configMapper: ConfigParser,
    configRepository: ConfigRepository,
    val taskScheduler: TaskDispatcher,
    val taskRepository: TaskRepository,
    val triggerRegistry: TriggerRegistry,
    dateTimeRepository: DateTimeRepository,
    val crashReporter: CrashReporter,
    val taskConfigScheduler: TaskConfigScheduler
) : TaskScheduler(
    configRepository,
    dateTimeRepository
) {

    /**
     * Key under which loadConfig records the last fetch time.
     */
    private val tag = "back"

    /**
     * Brings the config up to date. A config loaded now has its tasks scheduled by the next start;
     * while no trigger is registered (a new process), a start runs the stored tasks.
     */
    fun start() = refresh(false)

    override fun refresh(reschedule: Boolean) {
        // The stored config is cleared and checked again; only if it still fails is the default
        // set and the bundled config loaded.
        if (!isConfigValid()) {
            configRepository.clearConfig()
            if (!isConfigValid()) {
                configRepository.setDefaultConfig()
                loadConfig(loadRawConfig(), false, reschedule)
            }
        } else {
            val triggerState = triggerRegistry.state()
            if (!triggerState.isTriggered()) {
                taskScheduler.runSortedTasks()
            } else if (taskRepository.getScheduledTaskCount() == 0 && configRepository.getCurrentConfig().measurementConfig.taskItemConfigs.isNotEmpty()) {
                loadConfig(loadRawConfig(), forced = true, reschedule = true)
            }
        }
    }

    override fun isConfigValid(): Boolean {
        // Valid means a non-empty lastModifiedAt, a configId other than -1 and at least one task
        // item.
        if (configRepository.getCurrentConfig().lastModifiedAt.isNotEmpty() && configRepository.getCurrentConfig().configId != -1) {
            return !configRepository.getCurrentConfig().measurementConfig.taskItemConfigs.isNullOrEmpty()
        } else {
            return false
        }
    }

    /**
     * Reads the whole bundled resource as text; use closes the reader and stream even if reading
     * throws.
     */
    fun loadRawConfig(): String {
        return context.resources.openRawResource(meteor.test.and.grade.internet.connection.speed.R.raw.task_config)
            .use { stream ->
                BufferedReader(InputStreamReader(stream)).use {
                    it.readText()
                }
            }
    }

    override fun loadConfig(configJson: String, forced: Boolean, reschedule: Boolean) {
        val configResult = configMapper.parse(configJson)
        if (configResult is ConfigResult.Success) {
            (JSONObject(configJson)).toString(4)

            if (!isConfigValid()) {
                configRepository.clearConfig()
            }

            // Read after any clearing, so its hash is what the new config is compared with below.
            val oldConfig = configRepository.getCurrentConfig()

            val newConfig = configResult.config

            val dbConfig = configRepository.getCurrentConfig()
            val jsonConfig = configResult.config

            // A config without tasks keeps the stored measurement config
            val configResultMergedWithLocalTasks =
                if (jsonConfig.measurementConfig.taskItemConfigs.isEmpty() && dbConfig != null) {
                    jsonConfig.copy(measurementConfig = dbConfig.measurementConfig)
                } else {
                    jsonConfig
                }


            // The bundled tasks are parsed afresh on each load; if they fail to parse, nothing is
            // merged in.
            val localTasks = configMapper.parse(loadRawConfig()).let {
                when (it) {
                    is ConfigResult.Success -> it.config.measurementConfig.taskItemConfigs
                    is ConfigResult.Failure -> emptyList()
                    else -> emptyList()
                }
            }

            val mergedTasks = mutableListOf<TaskItemConfig>()

            val filteredConfigTasks = if (configResultMergedWithLocalTasks.measurementConfig.taskItemConfigs != null) {
                configResultMergedWithLocalTasks.measurementConfig.taskItemConfigs
            } else emptyList()

            mergedTasks.addAll(filteredConfigTasks)

            // Bundled tasks are added when no task with the same id is present
            for (localTask in localTasks) {
                // Example: config tasks with ids 1 and 2 and bundled ids 2 and 3 give 1, 2, 3,
                // keeping the config's version of 2.
                if (mergedTasks.none { it.id == localTask.id }) {
                    mergedTasks.add(localTask)
                }
            }

            val finalConfigResult = configResultMergedWithLocalTasks.copy(
                measurementConfig = configResultMergedWithLocalTasks.measurementConfig.copy(
                    taskItemConfigs = mergedTasks
                )
            )

            val okResult = ConfigResult.Success(finalConfigResult)

            val taskConfig = okResult.config.measurementConfig.taskConfig
            // Triggers are updated from the merged task config before that config is stored.
            triggerRegistry.updateTriggers(taskConfig)

            configRepository.updateConfig(okResult)

            // Nothing more to do when the hash is unchanged and the update is not forced
            if (newConfig.configHash.isEmpty() || newConfig.configHash != oldConfig.configHash || forced) {
                if (okResult.config.configHash.isNotEmpty()) {
                    configRepository.setLastFetchTime(tag, System.currentTimeMillis())
                }

                if (reschedule) {
                    // Runs only when the caller asked for it; start passes false.
                    taskConfigScheduler.schedule()
                }
            }

        } else if (configResult is ConfigResult.Failure) {
            // A parse failure changes no stored config or triggers; it is only reported together
            // with the offending JSON.
            crashReporter.report("Unable to initialise config: $configJson", configResult.exception)
        }
    }
}
