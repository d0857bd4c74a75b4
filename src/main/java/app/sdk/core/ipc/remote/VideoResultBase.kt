package app.sdk.core.ipc.remote

import android.os.Binder

/**
 * Binder through which the on-screen video test hears of the SDK's video test.
 */
abstract class VideoResultBase : Binder()
