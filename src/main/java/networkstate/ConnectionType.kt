package networkstate

/**
 * The kind of the active connection. NetworkUiState parcels it by name.
 */
enum class ConnectionType {
    NONE,
    WIFI,
    MOBILE
}
