package app.remotejob

import android.content.Context

/**
 * Base for a use case holding bind state, a payload and completion listener.
 */
abstract class UseCase<T>(
    val context: Context
) {
    var isBound = false // Flag to say if service is connected
    var data: T? = null
    var listener: CompletionListener? = null

    interface CompletionListener {
        fun onComplete()
    }
}
