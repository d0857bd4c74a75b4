package app.storage

/**
 * Whether the user consented to data collection.
 */
interface GdprConsentRepository {
    val isGdprConsentGiven: Boolean

    /**
     * Records either answer, false as well as true.
     */
    fun markGdprConsentGiven(given: Boolean)
}
