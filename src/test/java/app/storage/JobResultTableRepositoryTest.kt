/*
 * Exercises JobResultTableRepository storing, reading and deleting job results over two data
 * sources: providerDataSource() and a SqliteDao built from a ServiceLocator. PingResult is a small
 * JobResult whose type PING maps to PingJson in the JobResultRowMapper. Rows therefore round-trip
 * through the shared header fields plus one millis field. storesAndReadsBack holds the common
 * assertions, so both sources are checked the same way.
 */
package app.storage

import app.core.ServiceLocator
import app.db.sqlite.SqliteDao
import app.db.sqlite.providerDataSource
import app.mapping.JobResultRowMapper
import app.measure.callback.JobResult
import app.result.json.JsonMapperBase
import app.sdk.core.measurement.db.table.JobResultsTable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobResultTableRepositoryTest {

    /**
     * A data class, so results read back compare field by field with those inserted. timeOfResult
     * is derived from id; for example, id 5 gives 1_005.
     */
    data class PingResult(
        override val id: Long,
        override val taskId: Long,
        override val taskName: String,
        val millis: Long
    ) : JobResult() {
        override val jobType = "PING"
        override val dataEndpoint = "https://127.0.0.1/data"
        override val timeOfResult = 1_000L + id
    }

    object PingJson : JsonMapperBase<PingResult>() {
        /**
         * Adds millis to the header fields that baseToJson writes. fromJson must read the same key
         * back.
         */
        override fun toJson(input: PingResult): JSONObject = baseToJson(input).put("millis", input.millis)

        override fun fromJson(input: JSONObject) =
            readHeader(input).let { PingResult(it.id, it.taskId, it.taskName, input.getLong("millis")) }
    }

    private val repository =
        JobResultTableRepository(providerDataSource(), JobResultRowMapper(mapOf("PING" to PingJson)), JobResultsTable)

    @Test
    fun storesResultsAndReadsThemBackForSeveralTasks() = storesAndReadsBack(repository)

    @Test
    fun theSdkProcessDaoReadsSeveralTasksBackToo() {
        val locator = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }
        storesAndReadsBack(JobResultTableRepository(SqliteDao(locator), JobResultRowMapper(mapOf("PING" to PingJson)), JobResultsTable))
    }

    private fun storesAndReadsBack(repository: JobResultTableRepository) {
        // insertResult returns the stored id, which here is the result's own id 5.
        assertEquals(5L, repository.insertResult(PingResult(5L, 10L, "core", 30L)))
        repository.insertResult(PingResult(6L, 20L, "speed", 40L))
        repository.insertResult(PingResult(7L, 30L, "core", 50L))

        // Asking for task ids 10 and 30 returns only the two core results, in insert order, and
        // skips task 20.
        assertEquals(
            listOf(PingResult(5L, 10L, "core", 30L), PingResult(7L, 30L, "core", 50L)),
            repository.getResults(listOf(10L, 30L))
        )
        assertTrue(repository.containsResult(20L, "speed"))
        // Each task name comes back once, even though core was stored twice.
        assertEquals(listOf("core", "speed"), repository.getTaskNames())
    }

    @Test
    fun deletesTheResultsOfATaskByTheirIds() {
        repository.insertResult(PingResult(5L, 10L, "core", 30L))
        repository.insertResult(PingResult(6L, 20L, "speed", 40L))

        // Deletes the ids of core's one result, and the count of removed rows is 1.
        assertEquals(1, repository.deleteResults(repository.getResultIdsByTaskName("core")))

        assertFalse(repository.containsResult(10L, "core"))
        assertTrue(repository.containsResult(20L, "speed"))
    }
}
