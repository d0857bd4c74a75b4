/*
 * Passes video callbacks on to a VideoPresenter. Finish events go straight through, and each
 * received VideoResource becomes a VideoResourceBuilder before it is handed over. Both calls do
 * nothing while presenter is null.
 */
package e.c.b.g.binder

import app.measure.callback.ActiveJobHandler
import app.measure.callback.VideoListener
import app.result.json.VideoResourceMapper
import app.result.json.VideoTestDataMapper
import e.c.b.e.video.VideoResource
import app.sdk.core.domain.video.VideoResourceBuilder
import app.sdk.core.ipc.remote.VideoPresenter
import app.sdk.core.ipc.remote.VideoResultBase

class VideoResultBinder(
    private val videoTestDataMapper: VideoTestDataMapper,
    private val videoResourceMapper: VideoResourceMapper
) : VideoResultBase(),
    ActiveJobHandler {

    /**
     * Public and set from outside; until it is set, video callbacks are dropped.
     */
    var presenter: VideoPresenter? = null
    private var listener: VideoListener? = null

    override fun setListener(listener: VideoListener?) {
        this.listener = listener
    }

    override fun onVideoFinished() {
        presenter?.onVideoFinished()
    }

    override fun onVideoResourceReceived(videoResource: VideoResource) {
        // Only url and platform name are copied into the builder handed to the presenter; the
        // resource has no title.
        val vResource = VideoResourceBuilder().apply {
            url = videoResource.url
            // The platform is stored as its platformName string, not as the platform object.
            platformName = videoResource.platform.platformName
        }
        presenter?.onVideoResource(vResource)
    }
}
