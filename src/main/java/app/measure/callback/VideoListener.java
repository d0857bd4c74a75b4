package app.measure.callback;

import e.c.b.e.video.VideoTestData;

/**
 * Updates and completion pass test data; a player timeout passes nothing.
 */
public interface VideoListener {

  void notifyVideoTestDataUpdated(VideoTestData videoTestData);

  void notifyVideoComplete(VideoTestData videoTestData);

  void notifyPlayerTimeout();

}
