package app.speedtest.model

import app.speedtest.model.performance.ServerPerformance

/**
 * An app or service whose expected performance is listed under a result.
 */
class Server(val name: String, val serverPerformance: ServerPerformance?)
