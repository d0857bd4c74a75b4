/*
 * Bridges SpeedTestService callbacks to a UI listener and starts tests on the bound remote
 * service. bindService and unbindService attach and detach this manager as the service callback;
 * start reads the save-results preference and forwards it together with the service mode.
 */
package app.speedtest.control

import android.content.Context
import android.os.RemoteException
import app.sdk.util.logException
import app.speedtest.prefs.PreferencesManager
import app.speedtest.service.SpeedTestService
import app.speedtest.ui.TestResultListener
import app.speedtest.control.result.ResultDetails
import speedtest.task.TaskState

class SpeedTestManager(private val preferencesManager: PreferencesManager): SpeedTestService.ServiceCallback, SpeedTestControl {

    private val speedTestService = SpeedTestService()

     private var listener : SpeedTestControl.ServiceStateListener? = null


    override fun notifyStateChanged(state: Int) {
      listener?.apply{
          // The listener is expected to be a TestResultListener; the state value is unused, and
          // refresh runs on the fragment activity's UI thread, or not at all when that activity is
          // null.
          val resultListener = this as TestResultListener
          resultListener.fragment.activity?.apply {
              this.runOnUiThread{
                  resultListener.refresh()
              }
          }

      }
    }

    override fun onNewValue(status: TaskState, result: ResultDetails) {
        "onNewValue() called with: status = [$status], result = [$result]"
        listener?.apply {
            (this as TestResultListener).onNewValue(status, result)
        }
    }

    override fun setListener(listener : SpeedTestControl.ServiceStateListener?){
        this.listener = listener
    }

    override fun bindService(context: Context){
        // The callback is set before binding so updates that arrive once the connection is made
        // reach this manager.
        speedTestService.callback = this
        speedTestService.bind(context)
    }
    override fun unbindService(context: Context){
        speedTestService.callback = null
        // Checking and then clearing bound keeps a second unbind from calling unbindService on a
        // connection that is no longer registered.
        if (speedTestService.bound) {
            context.unbindService(speedTestService)
            speedTestService.bound = false
        }
    }

    /**
     * Starts a speed test on the remote service.
     * Call start() once service is bound.
     */
    override fun start() : Boolean{
        val saving = preferencesManager.saveResults
        try {
           speedTestService.remoteService?.startSpeedTest(saving, speedTestService.mode)
            return true
        } catch (e: RemoteException) {
            "CurrentSpeedTestService".logException(e)
        }
        return false
    }

}
