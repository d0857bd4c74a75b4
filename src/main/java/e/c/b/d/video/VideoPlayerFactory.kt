package e.c.b.d.video

import android.content.Context
import e.app.sdk.common.util.events.EventRecorder
import app.net.probe.HostResolver
import app.storage.DateTimeRepository
import e.app.sdk.data.handler.HandlerFactory
import java.util.concurrent.Executor

/**
 * Stores VideoPlayer's dependencies, holding a HandlerFactory where the player takes a Handler;
 * declares no methods.
 */
internal class VideoPlayerFactory(
    private val context: Context,
    private val dateTimeRepository: DateTimeRepository,
    private val eventRecorder: EventRecorder,
    private val handlerFactory: HandlerFactory,
    private val ipHostDetector: HostResolver,
    private val executor: Executor
)
