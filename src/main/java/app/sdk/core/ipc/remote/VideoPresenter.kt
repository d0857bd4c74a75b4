package app.sdk.core.ipc.remote

import app.sdk.core.domain.video.VideoResourceBuilder

/**
 * Shows the video test: the resource it plays and its end.
 */
interface VideoPresenter {
    fun onVideoFinished()

    /**
     * The builder object itself is handed over, so later changes to it reach the presenter.
     */
    fun onVideoResource(resource: VideoResourceBuilder)
}
