package app.measure.callback;

/**
 * Completion and success pass a JobResult; updates pass a plain string.
 */
public interface JobListener {

  void onStart(String id);

  void onComplete(String id, JobResult result);

  void onCancel(String id);

  void onSuccess(String id, JobResult result);

  void onUpdate(String id, String result);
}
