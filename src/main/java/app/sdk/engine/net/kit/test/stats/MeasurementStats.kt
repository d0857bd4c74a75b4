package app.sdk.engine.net.kit.test.stats

/** Statistics handed to a measurement. */
class MeasurementStats
