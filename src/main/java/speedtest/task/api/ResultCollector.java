/*
 * Declares a sink that accepts test results one at a time or as a list.
 */
package speedtest.task.api;

import app.sdk.engine.net.kit.test.result.TestResult;

import java.util.List;

public interface ResultCollector {

    void add(TestResult result);

    void addAll(List<TestResult> results);

}
