package e.app.sdk.data.handler

import android.os.Handler
import android.os.Looper

/**
 * Makes the Handler a video player posts its timer to, on the player's own looper.
 */
class HandlerFactory {
    /**
     * Messages posted to it run on the given looper's thread, not the caller's.
     */
    fun create(looper: Looper): Handler = Handler(looper)
}
