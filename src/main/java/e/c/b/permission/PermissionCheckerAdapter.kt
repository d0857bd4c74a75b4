/*
 * Adapts a PermissionSource to PermissionChecker. Microphone and camera count as allowed when the
 * source returns null, and storage is returned unchanged.
 */
package e.c.b.permission

import app.sdk.core.api.permission.PermissionChecker
import app.sdk.core.domain.permission.PermissionSource

class PermissionCheckerAdapter(private val permissionSource: PermissionSource) : PermissionChecker {

    override fun isMicrophoneAllowed() = permissionSource.isMicrophoneGranted() ?: true
    override fun isStorageAllowed() = permissionSource.isStorageGranted()
    override fun isCameraAllowed() = permissionSource.isCameraGranted() ?: true
}
