/*
 * Holds a DeviceSdk and a PermissionSource; only the permission checker can be replaced after
 * construction.
 */
package app.core

import app.sdk.core.domain.permission.PermissionSource

class DeviceContext(val deviceSdk: DeviceSdk, var permissionChecker: PermissionSource)
