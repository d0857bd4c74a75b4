package app.sdk.engine.net.kit.test.result

/** The result of a test. */
abstract class TestResult
