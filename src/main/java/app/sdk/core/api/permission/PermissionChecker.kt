package app.sdk.core.api.permission

/**
 * Whether the jobs that record audio, write files or use the camera may do so.
 */
interface PermissionChecker {
    /**
     * False means the jobs that record audio may not do so.
     */
    fun isMicrophoneAllowed(): Boolean

    fun isStorageAllowed(): Boolean

    fun isCameraAllowed(): Boolean
}
