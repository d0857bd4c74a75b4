package e.c.a

import android.os.AsyncTask

/**
 * The classic SDK's background start-up. That SDK does not run in this app, so it does no work.
 */
class SdkStartupTask(apiKey: String, forceRetry: Boolean) : AsyncTask<Void, Void, Void>() {
    /**
     * Returns null at once; apiKey and forceRetry are never read.
     */
    override fun doInBackground(vararg params: Void?): Void? = null
}
