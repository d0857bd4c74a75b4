package app.measure.callback;

/**
 * Cancel and failure callbacks carry an error message as well as the result.
 */
public interface JobResultCallback<Result extends JobResult> {

  void onStarted(String jobId, String location, String jobName);

  void onProgress(String jobId);

  void onFinished(String jobId, Result result);

  void onCanceled(String jobId, String errorMessage, Result result);

  void onFailed(String jobId, String errorMessage, Result result);
}
