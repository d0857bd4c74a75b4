package meteor.test.and.grade.internet.connection.process.storage;

import java.util.List;

import app.speedtest.model.SpeedTestResult;

/**
 * Data access for the speed_test table.
 */
public interface SpeedDao {

    /**
     * Stores the result and returns the row id it was saved under.
     */
    long insert(SpeedTestResult result);

    /**
     * The most recent results, newest first.
     */
    List<SpeedTestResult> getLatestResults();

    /**
     * Every result taken at or after the given time, newest first.
     */
    List<SpeedTestResult> getResultsSince(long timeMillis);
}
