/*
 * Builds the IBinder for a requested BinderType, giving each binder only the dependencies it needs
 * from those the factory holds.
 */
package e.c.b.g.binder

import android.os.IBinder
import app.result.json.VideoResourceMapper
import app.result.json.VideoTestDataMapper
import app.storage.DateTimeRepository

class BinderFactory(
    private val dateTimeRepository: DateTimeRepository,
    private val videoTestDataMapper: VideoTestDataMapper,
    private val videoResourceMapper: VideoResourceMapper
) {

    /**
     * The when must cover every enum value, so a new BinderType won't compile until it gets a
     * branch here.
     */
    fun createBinder(binderType: BinderType): IBinder =
        when (binderType) {
            BinderType.JOB_RESULT -> JobResultBinder(dateTimeRepository)
            BinderType.VIDEO -> VideoResultBinder(videoTestDataMapper, videoResourceMapper)
        }
}
