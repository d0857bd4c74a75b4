package speedtest.task;

/**
 * Needs to be implemented if one wants to be notified when a {@link SpeedTestTask} finished
 * completely
 */
public interface CompletionListener {
	/**
	 * Called once after the task is marked finished, on the thread that finished the last
	 * measurement.
	 */
	void onCompleted();
}
