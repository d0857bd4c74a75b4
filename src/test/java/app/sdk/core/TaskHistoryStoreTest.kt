/*
 * Checks TaskHistoryStore's limits using a clock the test moves by hand. The store keeps the
 * newest tasks per name and overall, and drops entries once they are old enough.
 */
package app.sdk.core

import app.storage.DateTimeRepository
import app.task.scheduler.TestTasks.task
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskHistoryStoreTest {

    private var now = 0L
    private val store = TaskHistoryStore(object : DateTimeRepository() {
        override fun currentTimeMillis() = now
    })

    private fun kept(ids: LongRange) = ids.filter { store.containsTaskId(it) }

    @Test
    fun keepsTheLastTenCoreTasksAndFifteenInAllForThreeWeeks() {
        (1L..12L).forEach { store.addTask(task("core", it)) }
        (101L..106L).forEach { store.addTask(task("speed", it)) }

        // Twelve core adds leave 3..12, which is ten. The six speed adds raise the total to
        // sixteen, one over fifteen, so the oldest entry, 3, goes, leaving 4..12 and 101..106.
        assertEquals((4L..12L).toList(), kept(1L..12L))
        assertEquals((101L..106L).toList(), kept(101L..106L))

        // Every earlier entry was added at time 0, so at 21 days all of them are dropped when the
        // next task is added, and only 107 remains.
        now = TimeUnit.DAYS.toMillis(21)
        store.addTask(task("speed", 107L))

        assertEquals(listOf(107L), kept(1L..200L))
    }
}
