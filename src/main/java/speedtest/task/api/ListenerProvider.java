package speedtest.task.api;

import app.task.scheduler.TaskListener;

import java.util.Set;

/**
 * Lets a component declare the task listeners it needs registered.
 */
public interface ListenerProvider {

	/**
	 * Returns the listeners this component requires
	 */
	Set<TaskListener> getRequiredListeners();
}
