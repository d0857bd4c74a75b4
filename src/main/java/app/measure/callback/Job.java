package app.measure.callback;

import app.task.scheduler.Task;

/**
 * Base of every measurement job. execute() records the run it belongs to (the task's id and
 * name) and gives the run a fresh id; results go to the listener.
 */
public abstract class Job {

  private final JobIdFactory jobIdFactory;

  protected long jobId;

  protected long taskId;

  protected String taskName = "";

  protected String dataEndpoint = "";

  protected boolean isStartup;

  protected JobListener listener;

  protected Task task;

  public Job(JobIdFactory jobIdFactory) {
    this.jobIdFactory = jobIdFactory;
    // A job has an id from construction, before its first run.
    this.jobId = jobIdFactory.newId();
  }

  public abstract String getJobName();

  public void setListener(JobListener listener) {
    this.listener = listener;
  }

  /**
   * The task this job runs for; set before each execute().
   */
  public void setTask(Task task) {
    this.task = task;
  }

  public void execute(long taskId, String taskName, String dataEndpoint, boolean isStartup) {
    // Each run takes a fresh id, so two runs of one job instance never share an id.
    this.jobId = jobIdFactory.newId();
    this.taskId = taskId;
    this.taskName = taskName;
    this.dataEndpoint = dataEndpoint;
    this.isStartup = isStartup;
  }

  public void onFinish(long taskId, String taskName) {
    // With no listener set, the finish goes unreported.
    if (listener != null) {
      listener.onFinish(getJobName());
    }
  }

  /**
   * No-op by default, as is cancel.
   */
  public void onTimeout(long taskId, String taskName) {
  }

  public void cancel(long taskId, String taskName) {
  }
}
