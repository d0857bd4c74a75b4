/*
 * Binds TaskSdkService for its job-result binder and registers a Binder callback that passes job
 * and task events on to the use case's data. bind() creates the callback stub and starts binding.
 * On connection, the ServiceConnection stores the remote interface, registers the stub and
 * notifies listener. remoteService, callbackStub and the inherited isBound are shared by the
 * connection callbacks and unbind().
 */
package app.remotejob

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import e.app.sdk.data.service.TaskEventCallback
import e.c.b.g.binder.BinderType
import app.scheduling.JobListener
import app.scheduling.JobListenerHost
import com.raltatia.sdk.data.task.TaskSdkService
import java.lang.ref.WeakReference

class RemoteJobUseCase(context: Context) : UseCase<TaskEventCallback>(context) {

    /**
     * Non-null only while connected; it is null before the first connection and after unbind() or
     * a lost connection.
     */
    private var remoteService: JobListenerHost? = null
    /**
     * unbind() and onServiceDisconnected unregister this same instance, the one made by the latest
     * bind().
     */
    private var callbackStub: RemoteCallback? = null

    private val resultType: BinderType = BinderType.JOB_RESULT

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            isBound = true
            remoteService = JobListenerHost.Stub.asInterface(service)
            try {
                // A RemoteException here skips onComplete, while isBound stays true.
                remoteService?.registerCallback(callbackStub)
                listener?.onComplete()
            } catch (e: RemoteException) {
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                // Runs when the connection to the service is lost, so this call may throw
                // DeadObjectException, which is ignored.
                remoteService?.unregisterCallback(callbackStub)
            } catch (e: DeadObjectException) {
            }
            remoteService = null
            isBound = false
        }
    }

    /**
     * Binds the SDK service's binder of [resultType]; once connected, the callback is registered.
     */
    fun bind() {
        callbackStub = RemoteCallback(this)
        // The Intent's action is the binder type's name, and BIND_AUTO_CREATE starts the service
        // if it is not running.
        context.bindService(Intent(context, TaskSdkService::class.java).setAction(resultType.name), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unregisters the callback, so no event reaches [data] any more, and unbinds.
     */
    fun unbind() {
        remoteService?.unregisterCallback(callbackStub)
        context.unbindService(serviceConnection)
        // The state is cleared here because onServiceDisconnected is not called for an unbind the
        // app asks for itself.
        remoteService = null
        isBound = false
    }

    class RemoteCallback(useCase: UseCase<TaskEventCallback>) : JobListener.Stub() {

        /**
         * Held weakly so that the stub, which the remote side keeps, does not keep the use case
         * alive; once the use case is collected, every event is dropped.
         */
        private val useCase = WeakReference(useCase)
        override fun onJobResult(taskId: String, jobId: String, result: String) {
            // Names differ between the two interfaces: onJobResult reaches data as onJobStarted,
            // and onJobDone as onJobStopped.
            useCase.get()?.data?.onJobStarted(taskId, jobId, result)
        }

        override fun onStarted(type: String) {
            useCase.get()?.data?.onTaskStarted(type)
        }

        override fun onFinished(type: String) {
            useCase.get()?.data?.onTaskStopped(type)
        }

        override fun onJobFailed(taskId: String, jobId: String, error: String) {
            useCase.get()?.data?.onTaskJobError(taskId, jobId, error)
        }

        override fun onTypeResult(type: String, result: String) {
            useCase.get()?.data?.onTaskEvent(type, result)
        }

        override fun onJobDone(taskId: String, jobId: String, result: String) {
            useCase.get()?.data?.onJobStopped(taskId, jobId, result)
        }
    }
}
