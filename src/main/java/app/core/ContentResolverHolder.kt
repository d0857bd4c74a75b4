/*
 * Holds a ContentResolver together with a DeviceSdk; both are fixed at construction.
 */
package app.core

import android.content.ContentResolver

class ContentResolverHolder(val contentResolver: ContentResolver, val deviceSdk: DeviceSdk)
