package app.measure.callback;

/**
 * Throttled results and job status carry the task and job ids as well as the result.
 */
public interface JobResultCallback<Result extends JobResult> {

  void onError(String taskId, String jobId, String error);

  void onJobCleared(String jobId);

  void onResult(String id, Result result);

  void onThrottledResult(String taskId, String jobId, Result result);

  void onJobStatus(String taskId, String jobId, Result result);
}
