/*
 * Receives stream test events, each with one string: start, pause, resume, stop, error, progress,
 * completion and reset.
 */
package app.stream;

public interface StreamEventListener {

  void onStarted(String message);

  void onPaused(String message);

  void onResumed(String message);

  void onStopped(String message);

  void onError(String message);

  void onProgress(String progress);

  void onCompleted(String message);

  void onReset(String message);

}
