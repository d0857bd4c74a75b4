package e.c.b.d.video

import android.content.Context
import android.os.Looper
import app.measure.sdk.common.event.recorder.EventRecorder
import app.net.probe.HostResolver
import app.storage.DateTimeRepository
import e.app.sdk.data.handler.HandlerFactory
import java.util.concurrent.Executor

/**
 * Stores VideoPlayer's dependencies, holding a HandlerFactory where the player takes a Handler;
 * makes one player per test.
 */
class VideoPlayerFactory(
    private val context: Context,
    private val dateTimeRepository: DateTimeRepository,
    private val eventRecorder: EventRecorder,
    private val handlerFactory: HandlerFactory,
    private val ipHostDetector: HostResolver,
    private val executor: Executor
) {

    /**
     * A player whose timer runs on the looper; each player records its events afresh.
     */
    internal fun create(looper: Looper): VideoPlayer =
        VideoPlayer(context, dateTimeRepository, EventRecorder(), handlerFactory.create(looper), ipHostDetector, executor)
}
