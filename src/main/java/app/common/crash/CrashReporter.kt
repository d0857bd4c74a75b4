package app.common.crash

/**
 * Reports errors and crashes of the SDK. Every form ends in report(message, throwable).
 */
interface CrashReporter {
    fun initialise(apiSecret: String)

    fun log(message: String)

    fun report(message: String, throwable: Throwable?)

    fun report(message: String) = report(message, null)

    /**
     * With no message, the throwable's toString() is used as the text.
     */
    fun report(throwable: Throwable) = report(throwable.toString(), throwable)

    fun reportError(message: String, throwable: Throwable? = null) = report(message, throwable)

    fun reportException(throwable: Throwable) = report(throwable)

    /**
     * context becomes the message, and cause is passed on unchanged.
     */
    fun reportException(context: String, cause: Throwable) = report(context, cause)
}
