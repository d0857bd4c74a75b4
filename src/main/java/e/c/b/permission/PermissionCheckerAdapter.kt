package e.c.b.permission

import app.sdk.core.api.permission.PermissionChecker
import app.sdk.core.domain.permission.PermissionSource

class PermissionCheckerAdapter(private val permissionChecker: PermissionSource) : PermissionChecker {

    /**
     * An unknown microphone or camera grant (null) counts as allowed; storage has no such default.
     */
    override fun isMicrophoneAllowed() = permissionChecker.isMicrophoneGranted() ?: true
    override fun isStorageAllowed() = permissionChecker.isStorageGranted()
    override fun isCameraAllowed() = permissionChecker.isCameraGranted() ?: true
}
