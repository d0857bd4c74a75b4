package alrivik

/**
 * One measurement SDK as the host app drives it: the classic one or the new one.
 */
interface SdkController {
    fun initialize()

    /**
     * Answers for the process name given, which need not be the current process.
     */
    fun stop()

    fun enable()

    fun disable()

    fun setEnabled(enabled: Boolean)

    fun isEnabled(): Boolean

    fun getClientId(): String

    fun isSdkProcess(processName: String): Boolean
}
