package app.sdk.engine.net.kit.telephony

/** The network details handed to a speed test's tasks. */
class NetworkInfo
