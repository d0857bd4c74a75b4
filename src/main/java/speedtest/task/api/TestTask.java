package speedtest.task.api;

import app.sdk.core.task.TaskRequest;
import app.sdk.core.task.TaskType;

import java.io.Serializable;

/**
 * Implemented e.g. by {@link speedtest.task.SpeedTestTask}
 **/
public interface TestTask extends Serializable {

	/**
	 * The task/test may have parameters set in this {@link TaskRequest} object
	 **/
	void perform(TaskRequest request);

	/**
	 * Expected run time; SpeedTestTask returns milliseconds.
	 */
	int getTimeRequired();

	/**
	 * Used to tell test kinds apart, e.g. SPEED.
	 */
	TaskType getType();
}
