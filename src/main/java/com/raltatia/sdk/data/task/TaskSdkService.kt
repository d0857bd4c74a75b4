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

/**
 * The SDK's service, in the ":raltatia_sdk" process. Each start delivers one command bundle; the
 * service stops once the newest command is done.
 */
class TaskSdkService : Service() {

    private lateinit var commandHandler: ServiceCommandHandler

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        ApplicationFlags.attach(application)
        commandHandler = ServiceCommandHandler(ApplicationFlags)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle = intent?.extras ?: Bundle()
        val executionType = ExecutionType.values().firstOrNull { it.name == bundle.getString("EXECUTION_TYPE") }
        if (executionType == null) {
            stopSelf(startId)
        } else {
            commandHandler.dispatchCommand(executionType, StartParameters(bundle, startId))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    class StartParameters(bundle: Bundle, val startId: Int) : CommandHandler.CommandParameters(bundle)

    private inner class ServiceCommandHandler(serviceLocator: ServiceLocator) :
        CommandHandler<StartParameters>(serviceLocator) {
        override fun handleCommand(commandParameters: StartParameters) {
            stopSelf(commandParameters.startId)
        }
    }

    companion object {
        @Volatile
        @JvmStatic
        var isRunning = false
            private set

        @JvmStatic
        fun createIntent(context: Context, bundle: Bundle): Intent =
            Intent(context, TaskSdkService::class.java).putExtras(bundle)
    }
}
