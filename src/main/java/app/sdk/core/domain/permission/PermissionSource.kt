package app.sdk.core.domain.permission

/**
 * The app's runtime permissions as the SDK sees them. A null answer means the state is unknown.
 */
interface PermissionSource {
    /**
     * This answer is never null. isStorageGranted is the only other answer that is always known.
     */
    fun hasLocationPermission(): Boolean

    fun hasFineLocationPermission(): Boolean?

    fun hasCoarseLocationPermission(): Boolean?

    fun hasBackgroundLocationPermission(): Boolean?

    fun hasReadPhoneStatePermission(): Boolean?

    fun isCellInfoUpdateAllowed(): Boolean?

    fun isMicrophoneGranted(): Boolean?

    fun isStorageGranted(): Boolean

    fun isCameraGranted(): Boolean?
}
