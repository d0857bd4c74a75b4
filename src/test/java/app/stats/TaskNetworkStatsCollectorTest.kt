/*
 * Checks the per-task data usage that a collector made by TaskDataUsageConfig reports between
 * start and stop. collector() builds a collector named "core" over a given DataUsageReader and
 * counts either background or foreground runs. bytes() lists the six byte counters of a
 * TaskDataUsage in a fixed order, so one comparison covers them all.
 */
package app.stats

import app.core.ServiceLocator
import app.data.usage.DataUsageReader
import app.data.usage.TrafficStatsDataUsageReader
import app.sdk.core.data.telephony.telephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskNetworkStatsCollectorTest {

    private val locator = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }

    private fun collector(reader: DataUsageReader, backgroundOnly: Boolean) = TaskDataUsageConfig(
        telephonyRepository(locator), reader, locator.dateTimeRepository(), locator.networkStateRepository(), 0
    ).create("core", backgroundOnly)

    private fun TaskDataUsage.bytes() = listOf(
        foregroundDataUsage, backgroundDataUsage, foregroundDownloadDataUsage, backgroundDownloadDataUsage,
        foregroundUploadDataUsage, backgroundUploadDataUsage
    )

    @Test
    fun countsTheBytesMovedSinceStartAsOneBackgroundRun() {
        // The test moves this reader's totals by hand, so the change between start and stop is
        // known.
        val reader = object : DataUsageReader {
            var received = 1_000L
            var sent = 500L
            override fun rxBytes(uid: Int) = received
            override fun txBytes(uid: Int) = sent
        }
        val collector = collector(reader, backgroundOnly = true)
        collector.start()
        reader.received += 300
        reader.sent += 20

        val usage = collector.stop()

        assertEquals("core" to 1, usage.taskName to usage.backgroundExecutionCount)
        assertEquals(0, usage.foregroundExecutionCount)
        // The deltas are 1_300 − 1_000 = 300 received and 520 − 500 = 20 sent. They appear only in
        // the background fields: total 320, download 300, upload 20. Every foreground field stays
        // 0.
        assertEquals(listOf(0L, 320L, 0L, 300L, 0L, 20L), usage.bytes())
    }

    @Test
    fun countersTheDeviceDoesNotKeepCountNothing() {
        // The real TrafficStats reader. Under Robolectric the test expects no change, so all six
        // counters stay 0 while the run still counts once as foreground.
        val collector = collector(TrafficStatsDataUsageReader(), backgroundOnly = false)
        collector.start()

        val usage = collector.stop()

        assertEquals(1, usage.foregroundExecutionCount)
        assertEquals(List(6) { 0L }, usage.bytes())
    }
}
