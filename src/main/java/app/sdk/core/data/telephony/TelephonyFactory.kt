package app.sdk.core.data.telephony

/**
 * Builds the telephony repository of the default data subscription.
 */
interface TelephonyFactory {
    /**
     * Each call reads the default data subscription afresh, so a later call may pick a different
     * one.
     */
    fun create(): TelephonyRepository
}
