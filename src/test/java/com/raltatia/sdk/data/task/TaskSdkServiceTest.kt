package com.raltatia.sdk.data.task

import android.os.Bundle
import app.core.ApplicationFlags
import app.secrets.testSecret
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskSdkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    @Test
    fun initialiseSdkStartsTheSdkOnceInItsProcess() {
        takeSdkProcess(app)
        ApplicationFlags.privacy().markGdprConsentGiven(true)
        val initialise = Bundle().apply { putString("EXECUTION_TYPE", "INITIALISE_SDK"); putString("API_KEY", testSecret()) }

        send(app, initialise)
        send(app, initialise)

        assertEquals(1, ApplicationFlags.startupTracker().startups.get())
        assertEquals("client-1", ApplicationFlags.secretsStore().getApiSecret()?.id)
        assertEquals("bundled-1", ApplicationFlags.configRepository().getCurrentConfig().configHash)
        assertEquals("INITIALISE_TASKS", shadowOf(app).nextStartedService?.getStringExtra("EXECUTION_TYPE"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
