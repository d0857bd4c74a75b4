package app.jobs

import app.core.model.SpeedTestPlan
import app.core.model.SpeedTestResult
import app.jobs.results.HttpResult
import app.mapping.SpeedTestConfigMapper
import app.measurement.mapper.EntityMapper
import app.measurement.model.SpeedTestConfig
import app.measurement.model.TaskItem
import sdk.mobile.core.data.test.TestFactory

/**
 * What the download, upload and latency jobs share: the test plan and the choice of server.
 */
internal object SpeedTestPlanning {

    /**
     * The plan of a speed job over the items. The config gives one connection count for every
     * network generation; an unmappable plan comes back blank, without endpoints.
     */
    fun plan(
        mapper: SpeedTestConfigMapper,
        id: Long,
        items: List<TaskItem>,
        threads: Int,
        connectionType: Int,
        now: Long
    ): SpeedTestResult {
        val value = threads.toLong()
        // The same thread count fills all six connection counts, so the plan gives one figure
        // whatever the network generation; items are passed as both lists.
        val testConfig = SpeedTestPlan.TestConfig(items, null, items, value, value, value, value, value, value, "background")
        return mapper.mapTo(SpeedTestPlan(id, testConfig, connectionType, now))
    }

    /**
     * A few latency samples per endpoint; the endpoint with the lowest median wins, preferring
     * those at or under thresholdMs. Null when no endpoint answered.
     */
    fun selectServer(
        testFactory: TestFactory,
        latencyMapper: EntityMapper,
        items: List<TaskItem>,
        config: SpeedTestConfig,
        thresholdMs: Int
    ): TaskItem? {
        val answered = items.map { item ->
            val sample = testFactory.latency(
                item, SELECTION_SAMPLES, config.latencyTimeoutMs, config.latencyDelayMs, config.latencyMaxDurationMs.toLong()
            )
            item to latencyMapper.toResult(sample) as HttpResult
        }.filter { it.second.median >= 0f }
        // If no endpoint is at or under the threshold, every endpoint that answered stays in the
        // running. For example, medians 40 and 120 with a threshold of 30 still pick the 40 ms
        // endpoint.
        val preferred = answered.filter { it.second.median <= thresholdMs }.ifEmpty { answered }
        return preferred.minByOrNull { it.second.median }?.first
    }

    /**
     * Latency samples taken per endpoint during selection.
     */
    private const val SELECTION_SAMPLES = 3
}
