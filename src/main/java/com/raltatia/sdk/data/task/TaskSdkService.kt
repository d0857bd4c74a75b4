package com.raltatia.sdk.data.task

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import app.core.ApplicationFlags
import app.core.ServiceLocator
import app.scheduling.CommandHandler
import app.scheduling.ExecutionType
import e.c.b.g.binder.BinderType
import e.c.b.g.binder.JobResultBinder

/**
 * The SDK's service, in the ":raltatia_sdk" process. Each start delivers one command bundle; the
 * service stops once the newest command is done.
 */
class TaskSdkService : Service() {

    private lateinit var commandHandler: ServiceCommandHandler
    private val binders = HashMap<BinderType, IBinder>()

    override fun onCreate() {
        super.onCreate()
        // Cleared again only in onDestroy; outside code can read it but not set it.
        isRunning = true
        ApplicationFlags.attach(application)
        commandHandler = ServiceCommandHandler(ApplicationFlags)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without extras reads as an empty bundle, which names no execution
        // type.
        val bundle = intent?.extras ?: Bundle()
        val executionType = ExecutionType.values().firstOrNull { it.name == bundle.getString("EXECUTION_TYPE") }
        if (executionType == null) {
            // An unknown or missing EXECUTION_TYPE still stops this start id, so the service does
            // not stay up for it.
            stopSelf(startId)
        } else {
            commandHandler.dispatchCommand(executionType, StartParameters(bundle, startId))
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    /**
     * Serves the binder of the type the bind intent's action names, one per type; the job result
     * binder becomes the scheduler's callback for the tasks the app asks for.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // A null intent, or an action naming no BinderType, refuses the bind with null.
        val binderType = BinderType.values().firstOrNull { it.name == intent?.action } ?: return null
        // Built once per type and reused for every later bind with the same action.
        val binder = binders.getOrPut(binderType) { ApplicationFlags.getBinderFactory().createBinder(binderType) }
        if (binder is JobResultBinder) ApplicationFlags.taskScheduler().jobResultProcessor.callbacks.set(binder)
        return binder
    }

    class StartParameters(bundle: Bundle, val startId: Int) : CommandHandler.CommandParameters(bundle)

    private inner class ServiceCommandHandler(serviceLocator: ServiceLocator) :
        CommandHandler<StartParameters>(serviceLocator) {
        override fun handleCommand(commandParameters: StartParameters) {
            // stopSelf(startId) stops the service only when startId is the newest start, so an
            // older command finishing late leaves it running.
            stopSelf(commandParameters.startId)
        }
    }

    companion object {
        /**
         * Volatile, so a read from any thread sees the latest write.
         */
        @Volatile
        @JvmStatic
        var isRunning = false
            private set

        @JvmStatic
        fun createIntent(context: Context, bundle: Bundle): Intent =
            Intent(context, TaskSdkService::class.java).putExtras(bundle)
    }
}
