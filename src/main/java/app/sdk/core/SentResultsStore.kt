package app.sdk.core

import app.storage.SentResultsRepository

/**
 * Keeps the ids of sent results in memory, for this process.
 */
class SentResultsStore : SentResultsRepository {
    private val resultIds = mutableSetOf<Long>()

    override fun clear() {
        // The set is its own lock, so every access to it must synchronize on resultIds.
        synchronized(resultIds) { resultIds.clear() }
    }
}
