/*
 * Builds a receiver for this app's own package-replaced broadcast and its matching filter. It then
 * hands both, with the context, to a RegisterTask run on a background thread pool.
 */
package meteor.test.and.grade.internet.connection.speed.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import app.core.common.shared.base.lib.process.registration.RegisterTask

import java.util.concurrent.Executors

class AppUpgradedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The package-replaced action is checked, but nothing is done with it
        if(Intent.ACTION_MY_PACKAGE_REPLACED == intent.action){

        }
    }

    companion object{

        @JvmStatic
        fun register(context: Context){
            val receiver = AppUpgradedReceiver()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
            // Each call creates a new receiver and a new pool, and keeps no reference to either.
            Executors.newCachedThreadPool().execute(RegisterTask(context, receiver, filter))
        }

    }
}
