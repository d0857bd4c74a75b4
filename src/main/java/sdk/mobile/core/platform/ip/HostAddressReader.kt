package sdk.mobile.core.platform.ip

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks an IP echo service for the address it sees: one GET whose body is the address as text.
 */
class HostAddressReader {

    /**
     * The trimmed body of a 200 reply, or null when the service cannot be reached, answers
     * otherwise or sends nothing.
     */
    fun read(lookupUrl: String): String? {
        // Declared outside the try so finally can disconnect it. It stays null when the URL cannot
        // be built.
        var connection: HttpURLConnection? = null
        return try {
            // A malformed URL throws MalformedURLException, an IOException, so it ends in the null
            // branch below.
            connection = URL(lookupUrl).openConnection() as HttpURLConnection
            // Connecting and each read wait at most TIMEOUT_MILLIS, so an unresponsive service
            // cannot block the caller indefinitely.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // Reading responseCode performs the request. Any status but 200, redirect answers
            // included, means no address.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                // Whitespace and the trailing newline are trimmed. A blank body gives null, not
                // "".
                connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8).trim().ifEmpty { null }
            }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            // Handled like an IOException: the lookup simply yields no address.
            null
        } finally {
            // Runs on every path, error statuses and exceptions included, so the connection is
            // always released.
            connection?.disconnect()
        }
    }

    private companion object {
        /**
         * In milliseconds: 10 seconds for the connect and 10 seconds per read.
         */
        const val TIMEOUT_MILLIS = 10000
    }
}
