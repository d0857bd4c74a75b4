package app.measure.callback;

/**
 * Results and progress pass a JobResult; errors pass a plain string. onFinish comes when the job
 * has run: after every result it has, or just before its one result or error.
 */
public interface JobListener {

  void onResult(String jobName, JobResult result);

  void onProgress(String jobName, JobResult result);

  void onError(String jobName, String error);

  default void onFinish(String jobName) {
  }
}
