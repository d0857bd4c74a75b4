package app.core.model

/**
 * A speed-test server: its URL (kept as host) and its index among the servers of its kind.
 */
data class Endpoint(val host: String, val port: Int)
