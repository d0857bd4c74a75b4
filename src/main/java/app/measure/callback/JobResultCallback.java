package app.measure.callback;

/**
 * Throttled results and job status carry the task and job names as well as the result.
 */
public interface JobResultCallback<Result extends JobResult> {

  void onError(String taskName, String jobName, String error);

  void onJobCleared(String taskName);

  void onResult(String taskName, Result result);

  void onThrottledResult(String taskName, String jobName, Result result);

  void onJobStatus(String taskName, String jobName, Result result);
}
