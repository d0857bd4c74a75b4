package app.sdk.engine.net.kit.telephony

/** Where the engine gets its telephony from. */
interface TelephonyProvider
