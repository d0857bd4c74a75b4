/*
 * Parsing runs top-down. fromJson wraps readConfig, which reads the identifiers and passes
 * measurement_config to readMeasurement, and that in turn calls one reader per section. Each
 * reader gets its JSON object together with the default for that section, and reads through
 * org.json's opt getters, so a missing or non-coercible value falls back instead of throwing.
 * Every reader has a matching writer that emits the same keys, so a change to a key must be made
 * in both. The read, readList and readStrings extensions at the end apply the missing-key and list
 * rules. Video test items go through the inherited videoConfigItemMapper, and crashReporter
 * records write failures.
 */
package video.config.store

import app.common.crash.CrashReporter
import app.measurement.model.BackgroundConfig
import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.CrossTaskDelayConfig
import app.measurement.model.LocationConfig
import app.measurement.model.MeasurementConfig
import app.measurement.model.PingConfig
import app.measurement.model.ReflectionConfig
import app.measurement.model.ScheduleConfig
import app.measurement.model.SpeedTestConfig
import app.measurement.model.TaskConfig
import app.measurement.model.TaskItemConfig
import app.measurement.model.TaskItem
import app.measurement.model.TraceRouteConfig
import app.measurement.model.UdpConfig
import app.measurement.model.UdpConfigItem
import app.measurement.model.VideoConfig
import app.schedule.ScheduleType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes a [Config] as JSON. A missing key, or one holding a value of another kind, takes
 * its value from [MeasurementConfig.createDefault] (the identifiers from the empty placeholder
 * config: "" and -1); a missing list takes the default list, and a list item's missing keys take
 * the values of the default list's first item (or of the item type's own defaults when the default
 * list is empty). Unknown keys are ignored.
 */
class ConfigParser(
    videoConfigItemMapper: VideoConfigItemMapper,
    crashReporter: CrashReporter
) : VideoConfigStore(videoConfigItemMapper, crashReporter) {

    /**
     * Same result as fromJson.
     */
    fun parse(json: String): ConfigResult = fromJson(json)

    /**
     * Text that is not a JSON object gives a Failure holding the JSONException.
     */
    fun fromJson(json: String): ConfigResult =
        try {
            // The opt getters below do not throw on missing or mistyped keys, so the main source
            // of a JSONException here is the JSONObject constructor rejecting the text.
            ConfigResult.Success(readConfig(JSONObject(json)))
        } catch (e: JSONException) {
            // Returning the exception rather than a default config lets a caller tell a broken
            // payload apart from a valid one that uses defaults.
            ConfigResult.Failure(e)
        }

    /**
     * The empty string when the config cannot be written, which callers take as nothing to store.
     */
    fun toJson(result: ConfigResult.Success): String =
        try {
            // org.json's put throws JSONException for values it cannot hold, such as non-finite
            // doubles. A single such value makes the whole config unwritable.
            writeConfig(result.config).toString()
        } catch (e: JSONException) {
            // The config id goes into the report so that the failing config can be found, and the
            // empty string tells callers there is nothing to store.
            crashReporter.report("ConfigParser: cannot write config ${result.config.configId}", e)
            ""
        }

    /**
     * A missing or non-object measurement_config reads as an empty object, so every section then
     * takes its default, as the class comment describes.
     */
    private fun readConfig(json: JSONObject) = Config(
        lastModifiedAt = json.optString("last_modified_at", ""),
        metaId = json.optInt("meta_id", -1),
        configId = json.optInt("config_id", -1),
        configHash = json.optString("config_hash", ""),
        cohortId = json.optString("cohort_id", ""),
        measurementConfig = readMeasurement(json.optJSONObject("measurement_config") ?: JSONObject())
    )

    /**
     * Keys here must match readConfig exactly. A key written under another name reads back as its
     * default.
     */
    private fun writeConfig(config: Config): JSONObject = JSONObject()
        .put("last_modified_at", config.lastModifiedAt)
        .put("meta_id", config.metaId)
        .put("config_id", config.configId)
        .put("config_hash", config.configHash)
        .put("cohort_id", config.cohortId)
        .put("measurement_config", writeMeasurement(config.measurementConfig))

    /**
     * Also called for the config nested in each task, so a nested config falls back on
     * createDefault and not on the enclosing config's values.
     */
    private fun readMeasurement(json: JSONObject): MeasurementConfig {
        // createDefault is called once per read, and its sections are passed down as the fallbacks
        // for each reader.
        val default = MeasurementConfig.createDefault()
        // Task items fall back on a bare TaskItemConfig() and not on the default list's first
        // task. The reflection section is wrapped as the raw JSON object, without reading its
        // keys.
        return MeasurementConfig(
            backgroundConfig = json.read("background", default.backgroundConfig, ::readBackground),
            taskConfig = json.read("task_config", default.taskConfig, ::readTaskConfig),
            taskItemConfigs = json.readList("tasks", default.taskItemConfigs, TaskItemConfig(), ::readTask),
            locationConfig = json.read("location", default.locationConfig, ::readLocation),
            udpConfig = json.read("udp", default.udpConfig, ::readUdp),
            speedTestConfig = json.read("speed_test", default.speedTestConfig, ::readSpeedTest),
            videoConfig = json.read("video", default.videoConfig, ::readVideo),
            reflectionConfig = json.optJSONObject("reflection")?.let(::ReflectionConfig) ?: default.reflectionConfig,
            traceRouteConfig = json.read("traceroute", default.traceRouteConfig, ::readTraceRoute)
        )
    }

    /**
     * Reflection is written back as the raw object it was built from, so any keys it held survive
     * a write and read.
     */
    private fun writeMeasurement(config: MeasurementConfig): JSONObject = JSONObject()
        .put("background", writeBackground(config.backgroundConfig))
        .put("task_config", writeTaskConfig(config.taskConfig))
        .put("tasks", JSONArray(config.taskItemConfigs.map(::writeTask)))
        .put("location", writeLocation(config.locationConfig))
        .put("udp", writeUdp(config.udpConfig))
        .put("speed_test", writeSpeedTest(config.speedTestConfig))
        .put("video", writeVideo(config.videoConfig))
        .put("reflection", config.reflectionConfig.reflection)
        .put("traceroute", writeTraceRoute(config.traceRouteConfig))

    /**
     * Arguments are positional, so their order must follow BackgroundConfig's constructor. A
     * swapped pair of Ints would still compile.
     */
    private fun readBackground(json: JSONObject, default: BackgroundConfig) = BackgroundConfig(
        json.optBoolean("five_g_fields_collection_enabled", default.is5gFieldsCollectionEnabled),
        json.optString("nr_state_regex", default.regexNrState),
        json.optBoolean("ip_collection_enabled", default.ipCollectionEnabled),
        json.optString("ip_lookup_url", default.ipLookupUrl),
        json.optInt("max_reports_per_upload", default.maxReportsPerUpload),
        json.optInt("target_dt_delta_interval", default.targetDtDeltaInterval),
        json.optInt("cell_info_updater_method", default.cellInfoUpdaterMethod),
        json.optLong("ip_freshness_time_ms", default.ipFreshnessTimeMs)
    )

    /**
     * Key names mirror readBackground one for one.
     */
    private fun writeBackground(config: BackgroundConfig): JSONObject = JSONObject()
        .put("five_g_fields_collection_enabled", config.is5gFieldsCollectionEnabled)
        .put("nr_state_regex", config.regexNrState)
        .put("ip_collection_enabled", config.ipCollectionEnabled)
        .put("ip_lookup_url", config.ipLookupUrl)
        .put("max_reports_per_upload", config.maxReportsPerUpload)
        .put("target_dt_delta_interval", config.targetDtDeltaInterval)
        .put("cell_info_updater_method", config.cellInfoUpdaterMethod)
        .put("ip_freshness_time_ms", config.ipFreshnessTimeMs)

    /**
     * List items fall back on the item types' own constructors, TaskConfig.Item() and
     * CrossTaskDelayConfig(), and not on entries of the default lists.
     */
    private fun readTaskConfig(json: JSONObject, default: TaskConfig) = TaskConfig(
        configs = json.readList("configs", default.configs, TaskConfig.Item()) { item, fallback ->
            TaskConfig.Item(item.readStrings("triggers", fallback.triggers))
        },
        delays = json.readList("delays", default.delays, CrossTaskDelayConfig()) { item, fallback ->
            CrossTaskDelayConfig(
                item.optLong("delay_in_millis", fallback.delayInMillis),
                item.readStrings("triggers", fallback.triggers)
            )
        }
    )

    /**
     * Each trigger list is written as a JSON array of strings, which readStrings reads back.
     */
    private fun writeTaskConfig(config: TaskConfig): JSONObject = JSONObject()
        .put("configs", JSONArray(config.configs.map { JSONObject().put("triggers", JSONArray(it.triggers)) }))
        .put("delays", JSONArray(config.delays.map {
            JSONObject().put("delay_in_millis", it.delayInMillis).put("triggers", JSONArray(it.triggers))
        }))

    /**
     * config is read by calling readConfig again, so a task can carry a complete nested Config. A
     * missing or non-object "config" keeps default.config.
     */
    private fun readTask(json: JSONObject, default: TaskItemConfig) = TaskItemConfig(
        id = json.optLong("id", default.id),
        name = json.optString("name", default.name),
        type = json.optString("type", default.type),
        scheduleConfig = json.read("schedule", default.scheduleConfig, ::readSchedule),
        jobNames = json.readStrings("jobs", default.jobNames),
        startTriggers = json.readStrings("start_triggers", default.startTriggers),
        endTriggers = json.readStrings("end_triggers", default.endTriggers),
        isEnabled = json.optBoolean("enabled", default.isEnabled),
        isRepeating = json.optBoolean("repeating", default.isRepeating),
        description = json.optString("description", default.description),
        config = json.optJSONObject("config")?.let(::readConfig) ?: default.config
    )

    /**
     * putOpt leaves the key out when the nested config is null, and reading then gives
     * default.config for that task.
     */
    private fun writeTask(task: TaskItemConfig): JSONObject = JSONObject()
        .put("id", task.id)
        .put("name", task.name)
        .put("type", task.type)
        .put("schedule", writeSchedule(task.scheduleConfig))
        .put("jobs", JSONArray(task.jobNames))
        .put("start_triggers", JSONArray(task.startTriggers))
        .put("end_triggers", JSONArray(task.endTriggers))
        .put("enabled", task.isEnabled)
        .put("repeating", task.isRepeating)
        .put("description", task.description)
        .putOpt("config", task.config?.let(::writeConfig))

    /**
     * The type has to match an enum name exactly, case included. A missing key gives "", which
     * matches no name, so the default type is used, and so does any unknown or differently cased
     * name.
     */
    private fun readSchedule(json: JSONObject, default: ScheduleConfig) = ScheduleConfig(
        type = ScheduleType.values().firstOrNull { it.name == json.optString("type") } ?: default.type,
        initialDelay = json.optLong("initial_delay_ms", default.initialDelay),
        repeatPeriod = json.optLong("repeat_period_ms", default.repeatPeriod),
        repeatCount = json.optInt("repeat_count", default.repeatCount),
        isWifiRequired = json.optBoolean("wifi_required", default.isWifiRequired),
        requiresConsent = json.optBoolean("requires_consent", default.requiresConsent)
    )

    /**
     * The type is written by its enum name, which is the form readSchedule matches.
     */
    private fun writeSchedule(config: ScheduleConfig): JSONObject = JSONObject()
        .put("type", config.type.name)
        .put("initial_delay_ms", config.initialDelay)
        .put("repeat_period_ms", config.repeatPeriod)
        .put("repeat_count", config.repeatCount)
        .put("wifi_required", config.isWifiRequired)
        .put("requires_consent", config.requiresConsent)

    /**
     * Positional arguments in the order of LocationConfig's constructor. Every millisecond and
     * metre value is read as a Long, except the two Int fields.
     */
    private fun readLocation(json: JSONObject, default: LocationConfig) = LocationConfig(
        json.optLong("freshness_time_ms", default.freshnessTimeInMillis),
        json.optLong("distance_freshness_m", default.distanceFreshnessInMeters),
        json.optLong("new_location_timeout_ms", default.newLocationTimeoutInMillis),
        json.optLong("new_location_foreground_timeout_ms", default.newLocationForegroundTimeoutInMillis),
        json.optLong("request_expiration_ms", default.locationRequestExpirationDurationMillis),
        json.optLong("request_update_interval_ms", default.locationRequestUpdateIntervalMillis),
        json.optInt("request_number_updates", default.locationRequestNumberUpdates),
        json.optLong("request_fastest_interval_ms", default.locationRequestUpdateFastestIntervalMillis),
        json.optInt("location_age_method", default.locationAgeMethod)
    )

    /**
     * Key names mirror readLocation one for one.
     */
    private fun writeLocation(config: LocationConfig): JSONObject = JSONObject()
        .put("freshness_time_ms", config.freshnessTimeInMillis)
        .put("distance_freshness_m", config.distanceFreshnessInMeters)
        .put("new_location_timeout_ms", config.newLocationTimeoutInMillis)
        .put("new_location_foreground_timeout_ms", config.newLocationForegroundTimeoutInMillis)
        .put("request_expiration_ms", config.locationRequestExpirationDurationMillis)
        .put("request_update_interval_ms", config.locationRequestUpdateIntervalMillis)
        .put("request_number_updates", config.locationRequestNumberUpdates)
        .put("request_fastest_interval_ms", config.locationRequestUpdateFastestIntervalMillis)
        .put("location_age_method", config.locationAgeMethod)

    /**
     * A UDP test with missing keys takes them from the first default test.
     */
    private fun readUdp(json: JSONObject, default: UdpConfig) = UdpConfig(
        json.readList("tests", default.tests, default.tests.first(), ::readUdpItem),
        json.optBoolean("enabled", default.enabled),
        json.optInt("test_delay_ms", default.testDelayMillis)
    )

    /**
     * Key names mirror readUdp one for one.
     */
    private fun writeUdp(config: UdpConfig): JSONObject = JSONObject()
        .put("tests", JSONArray(config.tests.map(::writeUdpItem)))
        .put("enabled", config.enabled)
        .put("test_delay_ms", config.testDelayMillis)

    /**
     * Nine positional arguments in the order of UdpConfigItem's constructor. test_name and url are
     * strings, and every other key is an Int.
     */
    private fun readUdpItem(json: JSONObject, default: UdpConfigItem) = UdpConfigItem(
        json.optInt("echo_factor", default.echoFactor),
        json.optInt("local_port", default.localPort),
        json.optInt("number_packets_to_send", default.numberPacketsToSend),
        json.optInt("packet_header_size_bytes", default.packetHeaderSizeBytes),
        json.optInt("payload_length_bytes", default.payloadLengthBytes),
        json.optInt("remote_port", default.remotePort),
        json.optInt("target_send_rate_kbps", default.targetSendRateKbps),
        json.optString("test_name", default.testName),
        json.optString("url", default.url)
    )

    /**
     * Key names mirror readUdpItem one for one.
     */
    private fun writeUdpItem(item: UdpConfigItem): JSONObject = JSONObject()
        .put("echo_factor", item.echoFactor)
        .put("local_port", item.localPort)
        .put("number_packets_to_send", item.numberPacketsToSend)
        .put("packet_header_size_bytes", item.packetHeaderSizeBytes)
        .put("payload_length_bytes", item.payloadLengthBytes)
        .put("remote_port", item.remotePort)
        .put("target_send_rate_kbps", item.targetSendRateKbps)
        .put("test_name", item.testName)
        .put("url", item.url)

    /**
     * Positional arguments in the order of SpeedTestConfig's constructor, with the three start and
     * latency delays read as Longs. The nested ping section is read last.
     */
    private fun readSpeedTest(json: JSONObject, default: SpeedTestConfig) = SpeedTestConfig(
        json.optInt("download_timeout_ms", default.downloadTimeoutMs),
        json.optInt("download_max_duration_ms", default.downloadMaxDurationMs),
        json.optInt("download_monitor_interval_ms", default.downloadMonitorIntervalMs),
        json.optInt("download_test_duration_ms", default.downloadTestDurationMs),
        json.optInt("download_threads", default.downloadThreads),
        json.optLong("download_start_delay_ms", default.downloadStartDelayMs),
        json.optInt("latency_timeout_ms", default.latencyTimeoutMs),
        json.optInt("latency_count", default.latencyCount),
        json.optInt("latency_max_duration_ms", default.latencyMaxDurationMs),
        json.optInt("latency_interval_ms", default.latencyIntervalMs),
        json.optLong("latency_delay_ms", default.latencyDelayMs),
        json.optInt("upload_timeout_ms", default.uploadTimeoutMs),
        json.optInt("upload_test_duration_ms", default.uploadTestDurationMs),
        json.optInt("upload_threads", default.uploadThreads),
        json.optLong("upload_start_delay_ms", default.uploadStartDelayMs),
        json.optInt("upload_monitor_interval_ms", default.uploadMonitorIntervalMs),
        json.optInt("upload_chunking_method", default.uploadChunkingMethod),
        json.optInt("upload_chunk_size", default.uploadChunkSize),
        json.read("ping", default.pingConfig, ::readPing)
    )

    /**
     * Key names mirror readSpeedTest one for one, ping included.
     */
    private fun writeSpeedTest(config: SpeedTestConfig): JSONObject = JSONObject()
        .put("download_timeout_ms", config.downloadTimeoutMs)
        .put("download_max_duration_ms", config.downloadMaxDurationMs)
        .put("download_monitor_interval_ms", config.downloadMonitorIntervalMs)
        .put("download_test_duration_ms", config.downloadTestDurationMs)
        .put("download_threads", config.downloadThreads)
        .put("download_start_delay_ms", config.downloadStartDelayMs)
        .put("latency_timeout_ms", config.latencyTimeoutMs)
        .put("latency_count", config.latencyCount)
        .put("latency_max_duration_ms", config.latencyMaxDurationMs)
        .put("latency_interval_ms", config.latencyIntervalMs)
        .put("latency_delay_ms", config.latencyDelayMs)
        .put("upload_timeout_ms", config.uploadTimeoutMs)
        .put("upload_test_duration_ms", config.uploadTestDurationMs)
        .put("upload_threads", config.uploadThreads)
        .put("upload_start_delay_ms", config.uploadStartDelayMs)
        .put("upload_monitor_interval_ms", config.uploadMonitorIntervalMs)
        .put("upload_chunking_method", config.uploadChunkingMethod)
        .put("upload_chunk_size", config.uploadChunkSize)
        .put("ping", writePing(config.pingConfig))

    /**
     * Each of the three server lists falls back, item by item, on the first entry of its own
     * default list.
     */
    private fun readPing(json: JSONObject, default: PingConfig) = PingConfig(
        json.optInt("server_selection_percentile", default.serverSelectionPercentile),
        json.optInt("download_latency_threshold_ms", default.downloadLatencyThresholdMs),
        json.optInt("upload_latency_threshold_ms", default.uploadLatencyThresholdMs),
        json.optInt("download_trim_percentile", default.downloadTrimPercentile),
        json.optInt("upload_trim_percentile", default.uploadTrimPercentile),
        json.optInt("latency_trim_percentile", default.latencyTrimPercentile),
        json.optString("server_selection_method", default.serverSelectionMethod),
        json.readList("download_items", default.downloadItems, default.downloadItems.first(), ::readTaskItem),
        json.readList("upload_items", default.uploadItems, default.uploadItems.first(), ::readTaskItem),
        json.readList("latency_items", default.latencyItems, default.latencyItems.first(), ::readTaskItem)
    )

    /**
     * Key names mirror readPing one for one.
     */
    private fun writePing(config: PingConfig): JSONObject = JSONObject()
        .put("server_selection_percentile", config.serverSelectionPercentile)
        .put("download_latency_threshold_ms", config.downloadLatencyThresholdMs)
        .put("upload_latency_threshold_ms", config.uploadLatencyThresholdMs)
        .put("download_trim_percentile", config.downloadTrimPercentile)
        .put("upload_trim_percentile", config.uploadTrimPercentile)
        .put("latency_trim_percentile", config.latencyTrimPercentile)
        .put("server_selection_method", config.serverSelectionMethod)
        .put("download_items", JSONArray(config.downloadItems.map(::writeTaskItem)))
        .put("upload_items", JSONArray(config.uploadItems.map(::writeTaskItem)))
        .put("latency_items", JSONArray(config.latencyItems.map(::writeTaskItem)))

    /**
     * host, name and port are read positionally in the order of TaskItem's constructor.
     */
    private fun readTaskItem(json: JSONObject, default: TaskItem) = TaskItem(
        json.optString("host", default.host),
        json.optString("name", default.name),
        json.optInt("port", default.port)
    )

    /**
     * Key names mirror readTaskItem one for one.
     */
    private fun writeTaskItem(item: TaskItem): JSONObject = JSONObject()
        .put("host", item.host)
        .put("name", item.name)
        .put("port", item.port)

    /**
     * Video tests ignore the fallback item, because videoConfigItemMapper.map works from the JSON
     * alone. Missing keys in a video test therefore follow the mapper's rules and not the first
     * default test. The first default test is still fetched to fill the itemDefault argument.
     */
    private fun readVideo(json: JSONObject, default: VideoConfig) = VideoConfig(
        json.optInt("buffer_for_playback_after_rebuffer_ms", default.bufferForPlaybackAfterRebufferMs),
        json.optInt("buffer_for_playback_ms", default.bufferForPlaybackMs),
        json.optInt("max_buffer_ms", default.maxBufferMs),
        json.optInt("min_buffer_ms", default.minBufferMs),
        json.optLong("test_length_ms", default.testLength),
        json.optBoolean("use_exoplayer_threading", default.useExoPlayerThreading),
        json.readList("tests", default.tests, default.tests.first()) { item, _ -> videoConfigItemMapper.map(item) }
    )

    /**
     * convertBack is the mapper's writing side, so video test keys are set by the mapper and not
     * by this class.
     */
    private fun writeVideo(config: VideoConfig): JSONObject = JSONObject()
        .put("buffer_for_playback_after_rebuffer_ms", config.bufferForPlaybackAfterRebufferMs)
        .put("buffer_for_playback_ms", config.bufferForPlaybackMs)
        .put("max_buffer_ms", config.maxBufferMs)
        .put("min_buffer_ms", config.minBufferMs)
        .put("test_length_ms", config.testLength)
        .put("use_exoplayer_threading", config.useExoPlayerThreading)
        .put("tests", JSONArray(config.tests.map(videoConfigItemMapper::convertBack)))

    /**
     * The JSON keys differ from the property names (max_tries for maxtries, hop_interval_ms for
     * hopInterval), so renaming a property does not rename its key.
     */
    private fun readTraceRoute(json: JSONObject, default: TraceRouteConfig) = TraceRouteConfig(
        dest = json.readStrings("dest", default.dest),
        maxtries = json.optInt("max_tries", default.maxtries),
        minHitCount = json.optInt("min_hit_count", default.minHitCount),
        hopInterval = json.optInt("hop_interval_ms", default.hopInterval),
        icmpTimeout = json.optInt("icmp_timeout_ms", default.icmpTimeout)
    )

    /**
     * Key names mirror readTraceRoute one for one.
     */
    private fun writeTraceRoute(config: TraceRouteConfig): JSONObject = JSONObject()
        .put("dest", JSONArray(config.dest))
        .put("max_tries", config.maxtries)
        .put("min_hit_count", config.minHitCount)
        .put("hop_interval_ms", config.hopInterval)
        .put("icmp_timeout_ms", config.icmpTimeout)

    /**
     * Only an object under the key is read. A missing key, or a key holding any other kind of
     * value, returns the section default unchanged.
     */
    private fun <T> JSONObject.read(key: String, default: T, read: (JSONObject, T) -> T): T =
        optJSONObject(key)?.let { read(it, default) } ?: default

    /**
     * Entries that are not objects are skipped.
     */
    private fun <T> JSONObject.readList(
        key: String,
        default: List<T>,
        itemDefault: T,
        read: (JSONObject, T) -> T
    ): List<T> {
        // Only a missing or non-array key returns the default list. An array that is present
        // replaces it even when empty, so "tests": [] gives no tests.
        val array = optJSONArray(key) ?: return default
        // Entries that are not objects are dropped, so [{...}, 5, {...}] gives two items. Every
        // object entry is read against the same itemDefault.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { item -> read(item, itemDefault) } }
    }

    /**
     * Unlike readList, no entry is skipped, so the result has as many strings as the array has
     * entries.
     */
    private fun JSONObject.readStrings(key: String, default: List<String>): List<String> {
        // A missing or non-array key keeps the default list, and an empty array gives an empty
        // list.
        val array = optJSONArray(key) ?: return default
        // optString turns entries that are not strings into text, so [1, "a"] reads as ["1", "a"].
        return (0 until array.length()).map { array.optString(it) }
    }
}
