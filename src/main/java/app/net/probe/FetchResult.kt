/*
 * Models the outcome of a fetch as one of four cases: Success with the response bytes,
 * UnexpectedError with an optional throwable and message, NotModified, or NetworkError.
 */
package app.net.probe

sealed class FetchResult {
    class Success(val data: ByteArray = byteArrayOf()) : FetchResult() {
        /**
         * Equality and hashing go by array content, so two Success values with equal bytes in
         * separate arrays compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Success

            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int {
            return data.contentHashCode()
        }

        override fun toString(): String {
            return "Success(data=${data.contentToString()})"
        }
    }

    data class UnexpectedError(val throwable: Throwable? = null, val message : String = "") : FetchResult()
    object NotModified : FetchResult()
    object NetworkError : FetchResult()
}
