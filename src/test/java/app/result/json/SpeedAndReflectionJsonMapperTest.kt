/*
 * Round-trips a download result, a latency summary with two HTTP results, and a reflection result
 * through the job result repository of a freshly attached ServiceLocator. Each result is inserted,
 * then read back by task id, and the list must equal what was stored, so every field survives
 * storage and mapping.
 */
package app.result.json

import app.core.ServiceLocator
import app.jobs.results.HttpResult
import app.jobs.results.LatencySummary
import app.jobs.results.ReflectionResult
import app.jobs.results.SpeedDownloadResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeedAndReflectionJsonMapperTest {

    @Test
    fun storedDownloadLatencyAndReflectionResultsComeBackUnchanged() {
        val repository = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }.jobResultRepository
        val endpoint = "https://data.test/results"
        // Several fields are null, and the second HttpResult holds -1 values, empty strings and an
        // empty list, so these must come back exactly as stored too.
        val stored = listOf(
            SpeedDownloadResult(
                1L, 40L, "speeds_wifi", "DOWNLOAD_SPEED", endpoint, 1_000L, 120L, 45_000L, 44_000L, 2_000_000L,
                900L, "[1000000,1000000]", null, "stub", "127.0.0.1", "127.0.0.1", 2, 0, null
            ),
            LatencySummary(
                2L, 40L, "speeds_wifi", "LATENCY", endpoint, 1_001L, null, "[]", listOf(
                    HttpResult("stub", "http://127.0.0.1/ping", "127.0.0.1", 2.5f, 2.1f, 1, 4, 3, "[1,2.1,4]", "127.0.0.1", 1f, listOf(1f, 2.1f, 4.4f)),
                    HttpResult("refused", "http://127.0.0.1:1/", "", -1f, -1f, -1, -1, 0, "[]", "", -1f, emptyList())
                )
            ),
            ReflectionResult(
                3L, 41L, "daily", "REFLECTION", endpoint, 1_002L, "12", "77.5.4", 9, "15", "35", 12L,
                null, 3, null, "hash-1", """{"android.os.Build":{"MODEL":"robolectric"}}"""
            )
        )

        stored.forEach { repository.insertResult(it) }

        // Task ids 40 and 41 cover all three results, and sorting by id puts them back in stored
        // order because the assertion compares whole lists.
        assertEquals(stored, repository.getResults(listOf(40L, 41L)).sortedBy { it.id })
    }
}
