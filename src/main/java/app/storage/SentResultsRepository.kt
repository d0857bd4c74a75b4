package app.storage

/**
 * The results sent since the SDK last cleared its tasks.
 */
interface SentResultsRepository {
    /**
     * Forgets every result recorded as sent.
     */
    fun clear()
}
