/*
 * Gathers the nine per-area settings used for measurement into one immutable value. createDefault
 * takes no input and returns a new instance with fixed settings on each call. Several sub-configs
 * are built from positional arguments, so their order must follow each constructor exactly.
 */
package app.measurement.model

import org.json.JSONObject

/**
 * 汇总各项测量配置的data class
 */
data class MeasurementConfig(
    val backgroundConfig: BackgroundConfig,
    val taskConfig: TaskConfig,
    val taskItemConfigs: List<TaskItemConfig>,
    val locationConfig: LocationConfig,
    val udpConfig: UdpConfig,
    val speedTestConfig: SpeedTestConfig,
    val videoConfig: VideoConfig,
    val reflectionConfig: ReflectionConfig,
    val traceRouteConfig: TraceRouteConfig
) {
    /**
     * createDefault is reached through the class name, with no instance needed, so it can supply a
     * configuration before any other is available.
     */
    companion object {
        // 创建默认的测量配置
        fun createDefault(): MeasurementConfig {
            // The pattern captures the text between "nrState=" and the next non-word character;
            // for example, "nrState=CONNECTED," yields "CONNECTED". The IP freshness time of
            // 3600000 ms is one hour.
            val baseBackgroundConfig = BackgroundConfig(
                false,
                "(?<=nrState=)(.*?)(?=\\W)",
                true,
                ipLookupUrl = "https://api64.ipify.org?format=txt",
                maxReportsPerUpload = 500,
                targetDtDeltaInterval = 400,
                cellInfoUpdaterMethod = 1,
                ipFreshnessTimeMs = 3600000L
            )

            // This relies entirely on TaskConfig's own constructor defaults.
            val baseTaskConfig = TaskConfig()

            // An empty list means the default carries no per-item task settings.
            val baseTaskItemConfigs = emptyList<TaskItemConfig>()

            // These nine arguments are positional. Reordering LocationConfig's parameters would
            // silently shift these values into other fields if the types still match.
            val baseLocationConfig = LocationConfig(
                600000L,
                30L,
                10000L,
                2000L,
                10000L,
                2000L,
                1,
                300L,
                0,
            )

            // The default UDP setup lists two predefined targets.
            val baseUdpConfig = UdpConfig(
                listOf(UdpTestConfigs.DEFAULT_EC2, UdpTestConfigs.DEFAULT_GCE),
                true,
                0,
            )

            // This call passes nineteen positional arguments, ending with a PingConfig. The long
            // and int values must line up with SpeedTestConfig's parameter order.
            val baseSpeedTestConfig = SpeedTestConfig(
                5000,
                10000,
                10000,
                10000,
                4,
                0L,
                5000,
                5,
                20000,
                3000,
                50L,
                5000,
                10000,
                4,
                0L,
                5000,
                0,
                1024,
                PingConfig(
                    90,
                    415,
                    415,
                    95,
                    80,
                    50,
                    "max_latency_threshold",
                    listOf(TaskItemType.GOOGLE_STORAGE_FILE, TaskItemType.CLOUDFRONT_FILE, TaskItemType.AKAMAI_FILE),
                    listOf(TaskItemType.CLOUDFRONT_SITE, TaskItemType.AKAMAI_SITE),
                    listOf(
                        TaskItemType.GOOGLE_SITE,
                        TaskItemType.FACEBOOK_SITE,
                        TaskItemType.GOOGLE_STORAGE_FILE,
                        TaskItemType.CLOUDFRONT_FILE,
                        TaskItemType.AKAMAI_FILE
                    )
                ),
            )

            // Named arguments tie each value to its field. minBufferMs (15000) stays below
            // maxBufferMs (30000), and the four listed tests run in the order given.
            val baseVideoConfig = VideoConfig(
                bufferForPlaybackAfterRebufferMs = 4000,
                bufferForPlaybackMs = 4000,
                maxBufferMs = 30000,
                minBufferMs = 15000,
                testLength = 30000,
                useExoPlayerThreading = false,
                tests = listOf(
                    TaskItemInfos.YOUTUBE_SD,
                    TaskItemInfos.YOUTUBE_HD,
                    TaskItemInfos.HOSTED_SD,
                    TaskItemInfos.HOSTED_HD
                ),
            )

            // An empty JSONObject leaves the reflection settings with no entries.
            val baseReflectionConfig = ReflectionConfig(reflection = JSONObject())

            // An empty dest list gives the default traceroute setup no destinations.
            val baseTraceRouteConfig =
                TraceRouteConfig(
                    dest = listOf(),
                    maxtries = 30,
                    minHitCount = 3,
                    hopInterval = 100,
                    icmpTimeout = 1000
                )


            // Named arguments keep this assembly correct even if MeasurementConfig's parameter
            // order changes.
            return MeasurementConfig(
                backgroundConfig = baseBackgroundConfig,
                taskConfig = baseTaskConfig,
                taskItemConfigs = baseTaskItemConfigs,
                locationConfig = baseLocationConfig,
                udpConfig = baseUdpConfig,
                speedTestConfig = baseSpeedTestConfig,
                videoConfig = baseVideoConfig,
                reflectionConfig = baseReflectionConfig,
                traceRouteConfig = baseTraceRouteConfig,
            )
        }
    }
}
