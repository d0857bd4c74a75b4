package speedtest.task;

import app.sdk.engine.net.kit.test.task.SpeedTestResult;

/**
 * Includes callbacks to be implemented if the classes relies on the change of state of the test
 */
public interface StateListener {

	/**
	 * Called after each next task starts and once more at completion with the final state.
	 */
	void onStateChanged(SpeedTestResult result, TaskState state);

}
