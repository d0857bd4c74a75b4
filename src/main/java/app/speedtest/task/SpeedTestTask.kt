/*
 * Persists a speed test result through SpeedDao in doInBackground. On the main thread it then
 * pushes the result into the holder fragment: the row id, the finished results adapter and the
 * stopped progress bar. When a result handler and context exist, it also shows a NetworkUiState
 * rebuilt from the result's stored connection fields.
 */
package app.speedtest.task

import android.net.ConnectivityManager
import android.os.AsyncTask
import meteor.test.and.grade.internet.connection.process.storage.SpeedDao
import app.speedtest.model.SpeedTestResult
import app.speedtest.ui.SpeedTestHolder
import networkstate.ConnectionType
import networkstate.NetworkUiState

/**
 * Saves the result off the main thread and hands the updated result to the listener's
 * fragment on the main thread.
 */
class SpeedTestTask(var result: SpeedTestResult?, var listener: ResultListener?, var dao: SpeedDao) :
        AsyncTask<Void, Void, SpeedTestResult?>() {


    override fun doInBackground(vararg params: Void): SpeedTestResult? {

        // insert returns the new row id, which is unwrapped only when result is non-null.
        var rowId : Long? = result?.let {  dao.insert(it)}
        // Returns null when no result was given; otherwise the same object with its row id
        // filled in.
        return result?.apply { this.rowId = rowId!! }
    }

    override fun onPostExecute(result: SpeedTestResult?) {
        listener?.apply {
            (this as SpeedTestHolder).fragment.apply {
                this.lastResultId = result!!.rowId
                this.resultsAdapter.apply {
                    finished = true
                    this.result = result
                    notifyDataSetChanged()
                }
                progressBar.stop()
                this.resultHandler?.let { handler ->
                    handler.handleResult(result)
                    context?.let {

                        // Reverses the integer stored by NetworkStateLiveData: TYPE_MOBILE gives
                        // MOBILE, TYPE_WIFI gives WIFI, and -1 or any other value gives NONE.
                        val connectionType = when (result.connectionTypeInt) {
                            ConnectivityManager.TYPE_MOBILE -> ConnectionType.MOBILE
                            ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
                            else -> ConnectionType.NONE
                        }
                        with(result) {
                            // A null SSID and a null network name become empty strings.
                            val nwState = NetworkUiState(networkType, connectionType, connectionTypeInt, wifiSsid ?: "", networkName
                                    ?: "")
                            app.speedtest.ui.SpeedTestFragment.showConnectionInfo(this@apply, it, true, nwState)
                        }
                    }
                }
            }
        }
    }

    /**
     * Has no members; onPostExecute casts the listener to SpeedTestHolder to reach its fragment.
     */
    interface ResultListener
}
