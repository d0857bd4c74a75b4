package app.sdk.engine.net.kit.telephony

/** The telephony details handed to a speed test's tasks. */
class TelephonyInfo
