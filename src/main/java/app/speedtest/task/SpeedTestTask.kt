package app.speedtest.task

import android.net.ConnectivityManager
import android.os.AsyncTask
import meteor.test.and.grade.internet.connection.process.storage.SpeedCalculator
import app.speedtest.model.SpeedTestResult
import app.speedtest.ui.SpeedTestHolder
import networkstate.ConnectionType
import networkstate.NetworkUiState

/**
 * Runs the duration calculation off the main thread and hands the updated result to the listener's
 * fragment on the main thread.
 */
class SpeedTestTask(var result: SpeedTestResult?, var listener: ResultListener?, var calculator: SpeedCalculator) :
        AsyncTask<Void, Void, SpeedTestResult?>() {


    override fun doInBackground(vararg params: Void): SpeedTestResult? {

        var duration : Long? = result?.let {  calculator.calculateDuration(it)}
        // Returns null when no result was given; otherwise the same object with its duration
        // filled in.
        return result?.apply { this.duration = duration!! }
    }

    override fun onPostExecute(result: SpeedTestResult?) {
        // The listener must be a SpeedTestHolder and the result non-null, or the casts and !!
        // below throw.
        listener?.apply {
            (this as SpeedTestHolder).fragment.apply {
                this.lastResultId = result!!.duration
                this.resultsAdapter.apply {
                    finished = true
                    this.result = result
                    notifyDataSetChanged()
                }
                progressBar.stop()
                this.resultHandler?.let { handler ->
                    handler.handleResult(result)
                    context?.let {

                        // Only the mobile and wifi constants map to a connection type; any other
                        // value is treated as no connection.
                        val conntype = when (result.connectionTypeInt) {
                            ConnectivityManager.TYPE_MOBILE -> ConnectionType.MOBILE
                            ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
                            else -> ConnectionType.NONE
                        }
                        with(result) {
                            val nwState = NetworkUiState(networkType, conntype, connectionTypeInt, wifiSsid ?: "", networkName
                                    ?: "")
                            app.speedtest.ui.SpeedTestFragment.showConnectionInfo(this@apply, it, true, nwState)
                        }
                    }
                }
            }
        }
    }

    interface ResultListener
}
