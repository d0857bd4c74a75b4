/*
 * Holds the shared bookkeeping for a video test player: it records named events timed from
 * creation, keeps timing fields and the resolved host, and turns them into VideoTestData snapshots
 * for the callback. Nothing here sets creationTime, startTime or frameStartTime, so they must be
 * set before events or snapshots are taken. Once timeoutRunnable is posted on timerHandler, it
 * sends an update each second until the time limit passes and then calls stopTest. finishTest
 * reports completion and then sends one more update.
 */
package e.c.b.e.video

import android.os.Handler
import android.os.SystemClock
import app.measure.sdk.common.event.extra.EventExtra
import app.measure.sdk.common.event.recorder.EventRecorder
import app.net.probe.HostResolver
import app.storage.DateTimeRepository
import java.util.concurrent.Executor

abstract class VideoTestLogger<Player>(val dateTimeRepository: DateTimeRepository,
                                       val eventRecorder: EventRecorder,
                                       val timerHandler: Handler,
                                       val ipHostDetector: HostResolver,
                                       val executor: Executor) {

    var callback: VideoTestCallback? = null

    var videoResource: VideoResource? = null

    /**
     * The host resolver's result
     */
    var hostResult: HostResolver.Result? = null

    var timeoutMillis: Long = -1L

    var creationTime: Long = -1L

    var initialiseTime: Long = -1L
    var startTime: Long = -1L
    var frameStartTime: Long = -1L
    var firstFrameTime: Long = -1L

    /**
     * Times are relative to creationTime, so with creationTime 5000 and a clock of 7500 the event
     * is stored at 2500; empty names are dropped.
     */
    protected fun addEvent(eventName: String, extras: Array<EventExtra> = arrayOf()) {
        if (eventName.isNotEmpty()) {
            val timeOfEvent = SystemClock.elapsedRealtime() - creationTime
            eventRecorder.record(eventName, extras, timeOfEvent)
        }
    }

    /**
     * Stops playback, finishes the test and releases the player
     */
    abstract fun stopTest()

    fun buildTestData(): VideoTestData {
        val currentTime = System.currentTimeMillis()

        // These are filled only while still -1, so the first snapshot fixes the value and later
        // snapshots reuse it.
        if (initialiseTime == -1L) {
            initialiseTime = SystemClock.elapsedRealtime() - creationTime
        }
        val initTime = initialiseTime

        if (firstFrameTime == -1L) {
            firstFrameTime = SystemClock.elapsedRealtime() - frameStartTime
        }
        val bufferTime = firstFrameTime
        val events = eventRecorder.toJson()
        val host = hostResult?.host ?: ""
        val ip = hostResult?.ip ?: ""
        // A missing host result gives an empty host and ip, and a missing resource gives UNKNOWN.
        val platform = videoResource?.platform ?: VideoRoutine.UNKNOWN
        val testDuration = SystemClock.elapsedRealtime() - creationTime

        return VideoTestData(
            timeOfResult = currentTime,
            initialiseTime = initTime,
            firstFrameTime = bufferTime,
            events = events,
            host = host,
            ip = ip,
            platform = platform,
            testDuration = testDuration
        )
    }

    /**
     * Notify data updated
     */
    fun notifyDataUpdated() {
        val data = buildTestData()
        callback?.onVideoTestDataUpdated(data)
    }

    fun finishTest() {
        addEvent(EVENT_VIDEO_FINISHED)

        val data = buildTestData()

        // The complete callback receives its snapshot before the final update, which is built
        // again.
        callback?.onVideoTestComplete(data)

        notifyDataUpdated()
    }

    /**
     * Posted every [TIMEOUT_INTERVAL]; stops the test once [timeoutMillis] have passed since [startTime]
     */
    val timeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            // With startTime 10000 and timeoutMillis 30000, runs before 40000 send an update and
            // repost; the first run at or after 40000 stops without reposting.
            if (SystemClock.elapsedRealtime() >= (startTime + timeoutMillis)) {
                stopTest()
            } else {
                notifyDataUpdated()

                timerHandler.postDelayed(this, TIMEOUT_INTERVAL)
            }
        }
    }

    companion object {
        private const val EVENT_VIDEO_FINISHED = "VIDEO_FINISHED"

        /**
         * Interval between data updates
         */
        private const val TIMEOUT_INTERVAL = 1000L
    }
}
