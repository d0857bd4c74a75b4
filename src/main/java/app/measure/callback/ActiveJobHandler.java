package app.measure.callback;

import e.c.b.e.video.VideoResource;

/**
 * setListener receives a VideoListener; onVideoFinished takes no arguments.
 */
public interface ActiveJobHandler {

  void setListener(VideoListener listener);

  void onVideoFinished();

  void onVideoResourceReceived(VideoResource resource);

}
