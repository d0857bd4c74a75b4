package app.measure.callback;

/**
 * Results and progress pass a JobResult; errors pass a plain string.
 */
public interface JobListener {

  void onResult(String jobName, JobResult result);

  void onProgress(String jobName, JobResult result);

  void onError(String jobName, String error);
}
