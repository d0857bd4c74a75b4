package app.measure.callback;

import e.c.b.e.video.VideoTestData;

/**
 * Connection and connection loss pass test data; a timeout passes nothing.
 */
public interface VideoListener {

  void onConnected(VideoTestData result);

  void onConnectionLost(VideoTestData data);

  void onTimeout();

}
