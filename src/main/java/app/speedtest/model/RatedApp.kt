package app.speedtest.model

import app.speedtest.model.performance.AppPerformance

/**
 * An app or service whose expected performance is listed under a result.
 */
class RatedApp(val name: String, val performance: AppPerformance?)
