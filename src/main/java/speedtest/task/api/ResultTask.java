/*
 * Adds to a test task a way to read back its single result.
 */
package speedtest.task.api;

import app.sdk.engine.net.kit.test.result.TestResult;

public interface ResultTask extends TestTask {

	TestResult retrieveResult();
}
