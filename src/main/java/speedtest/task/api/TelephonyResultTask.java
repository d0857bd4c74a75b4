/*
 * Adds to a test task results keyed by the TelephonyManager that each belongs to.
 */
package speedtest.task.api;

import android.telephony.TelephonyManager;

import app.sdk.engine.net.kit.test.result.TestResult;

import java.util.Map;

public interface TelephonyResultTask extends TestTask {

	Map<TelephonyManager, TestResult> getResultsByTelephony();

}
