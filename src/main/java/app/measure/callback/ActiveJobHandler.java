package app.measure.callback;

import e.c.b.e.video.VideoResource;

/**
 * onConnection receives a VideoListener; onDisconnect takes no arguments.
 */
public interface ActiveJobHandler {

  void onConnection(VideoListener listener);

  void onDisconnect();

  void onStatusChanged(VideoResource resource);

}
