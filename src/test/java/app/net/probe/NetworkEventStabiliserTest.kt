/*
 * Checks that NetworkEventStabiliser, given repeated events of one type within its window, calls
 * that type's listener once and leaves the listener for the other type unaffected. The work runs
 * on a two-thread pool.
 */
package app.net.probe

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkEventStabiliserTest {
    /**
     * Calls arrive on pool threads, so the count is atomic.
     */
    private class Counter : NetworkEventListener {
        val calls = AtomicInteger()
        override fun onNetworkEvent() {
            calls.incrementAndGet()
        }
    }

    @Test
    fun burstOfOneTypeFiresItsListenerOnceAndLeavesOtherTypesAlone() {
        val executor = Executors.newFixedThreadPool(2) as ThreadPoolExecutor
        val stabiliser = NetworkEventStabiliser(500, executor)
        val cellular = Counter()
        val wifi = Counter()
        stabiliser.cellularListener = cellular
        stabiliser.wifiListener = wifi

        // Two cellular events in a row should become one cellular call.
        stabiliser.onEvent(NetworkEventType.CELLULAR_CONNECTED_STATE_UPDATED)
        stabiliser.onEvent(NetworkEventType.CELLULAR_CONNECTED_STATE_UPDATED)
        stabiliser.onEvent(NetworkEventType.WIFI_CONNECTED_STATE_UPDATED)
        // Shutting down, then awaiting termination, lets queued work finish before the counts are
        // read.
        executor.shutdown()
        executor.awaitTermination(30, TimeUnit.SECONDS)

        assertEquals(1, cellular.calls.get())
        assertEquals(1, wifi.calls.get())
    }
}
