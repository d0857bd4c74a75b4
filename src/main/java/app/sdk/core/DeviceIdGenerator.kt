package app.sdk.core

import app.service.keyvalue.KeyValueStore
import app.storage.DateTimeRepository
import java.util.Random

/**
 * Provides the key for correlating measurements
 *
 * Can be extended to generate id from other factors
 */
class DeviceIdGenerator(
    private val keyValueStore: KeyValueStore,
    private val dateTimeRepository: DateTimeRepository
) {

    /**
     * Returns the currently used device id. If there is none, creates a new id and persists it.
     * The id is formed as 'timestamp_generated_random_string'
     */
    fun getOrCreateDeviceId(): String {
        // Checks if id exists and if it doesn't creates it
        val existingId: String? = keyValueStore.getString("DEVICE_ID_TIME", null)

        // An empty stored string is treated like a missing one, so a new id replaces it.
        return if (existingId.isNullOrEmpty()) {
            // The id looks like "1700000000000_aZ3k9QpR": creation time in milliseconds, an
            // underscore, and eight random characters.
            val generatedId = generateId()
            // Persisted at once so later calls return the same id until the store is cleared.
            keyValueStore.store(
                "DEVICE_ID_TIME",
                generatedId
            )
            generatedId
        } else {
            existingId
        }
    }

    private fun generateId(): String {
        return StringBuilder().append(dateTimeRepository.currentTimeMillis()).append('_').append(
            generateRandomString()
        ).toString()
    }

    private fun generateRandomString(): String {
        // Choose a Random class to generate random numbers
        val generator = Random()
        // Specify the length of the string that we want
        val length = 8

        // 62 characters, so nextInt(62) covers every index exactly; changing this set means
        // changing that bound too.
        val charactersToChooseFrom =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

        // Represent random string or id
        val randomString = StringBuilder(length)

        for (i in 0 until length) {
            // Next integer in the given range (0-61)
            val number = generator.nextInt(62)
            // Next character (randomly chosen from available chars) added to the string
            randomString.append(charactersToChooseFrom[number])
        }
        return randomString
            .toString()
    }
}
