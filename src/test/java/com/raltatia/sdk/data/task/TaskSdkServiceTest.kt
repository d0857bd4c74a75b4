/*
 * Drives the SDK through TaskSdkService commands against a local backend stub. It covers
 * initialisation, consent given after the start, disabling and re-enabling, and a restarted SDK
 * process. The helpers takeSdkProcess, send and fire reset the in-memory state, start the service
 * and wait for its executor, and make a stored task due. The init block replaces the global HTTPS
 * socket factory and proxy selector, and tearDown restores them together with the crash handler.
 * startWithConsent is the shared start sequence: consent first, then INITIALISE_SDK, then
 * INITIALISE_TASKS.
 */
package com.raltatia.sdk.data.task

import android.app.AlarmManager
import app.core.ApplicationFlags
import app.secrets.testSecret
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.MeasurementBackendStub

/**
 * The SDK process as the service drives it, with a secret of the tests' own whose endpoints are the
 * backend stand-in's. Connections stay on this machine: one to any other host (the IP lookup the
 * bundled config names) meets a closed local port.
 */
@RunWith(RobolectricTestRunner::class)
class TaskSdkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val backend = MeasurementBackendStub()
    /**
     * The process-wide defaults are kept here so tearDown can put them back after the init block
     * replaces them.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val defaultProxies = ProxySelector.getDefault()
    /**
     * Built once per test instance, from this instance's backend URL, and reused for every
     * initialise call in the test.
     */
    private val initialise = command("INITIALISE_SDK") { putString("API_KEY", testSecret(baseUrl = backend.baseUrl())) }

    init {
        // Makes HTTPS connections accept the stub backend's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory())
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                listOf(if (uri.host == "127.0.0.1") Proxy.NO_PROXY else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))

            // Failed proxy connections are ignored; the caller sees its own connection error.
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        ProxySelector.setDefault(defaultProxies)
        // The backend is closed last, after the global settings that point at it have been
        // restored.
        backend.close()
    }

    private fun tasks() = ApplicationFlags.taskRepository().getScheduledTasks().map { it.name }.sorted()

    private fun results() = ApplicationFlags.jobResultRepository.getResults(emptyList())

    private fun startWithConsent() {
        takeSdkProcess(app)
        ApplicationFlags.privacy().markGdprConsentGiven(true)
        send(app, initialise)
        send(app, command("INITIALISE_TASKS"))
    }

    @Test
    fun initialiseSdkStartsTheSdkOnceInItsProcess() {
        takeSdkProcess(app)
        ApplicationFlags.privacy().markGdprConsentGiven(true)

        send(app, initialise)
        // The second identical command must not start the SDK again, so the startup count below
        // stays at 1.
        send(app, initialise)

        assertEquals(1, ApplicationFlags.startupTracker().startups.get())
        assertEquals("client-1", ApplicationFlags.secretsStore().getApiSecret()?.id)
        assertEquals("bundled-1", ApplicationFlags.configRepository().getCurrentConfig().configHash)
        // Only one follow-up command is queued, INITIALISE_TASKS. The next line shows that the
        // repeated initialise queued no second one.
        assertEquals("INITIALISE_TASKS", shadowOf(app).nextStartedService?.getStringExtra("EXECUTION_TYPE"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun consentGivenAfterTheStartStoresAndSchedulesTheBundledTasks() {
        takeSdkProcess(app)
        send(app, initialise)
        // Before consent no tasks are stored, even though the SDK has started.
        assertEquals(emptyList<String>(), tasks())

        send(app, command("ENABLE_COLLECTION") { putBoolean("CONSENT_GIVEN", true) })

        assertEquals(listOf("config_update", "core", "daily", "network_change", "send_daily_results", "send_results", "speeds_wifi"), tasks())
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun aDisabledSdkRunsNoTaskUntilItIsEnabledAgain() {
        startWithConsent()
        send(app, command("DISABLE_SDK"))
        // The number of results stored after disabling is the baseline the next two fires are
        // compared against.
        val stored = results().size

        // fire moves the task's times back by one repeat period and sends SCHEDULE_TASK. While the
        // SDK is disabled, no result may be added.
        fire(app, "core")
        assertEquals(stored, results().size)

        send(app, command("ENABLE_SDK"))
        fire(app, "core")
        assertTrue(results().size > stored)
    }

    @Test
    fun aRestartedSdkProcessDecryptsTheKeptSecretsSoItsResultsAreSent() {
        startWithConsent()
        val earlier = results().map { it.id }
        // Drops the in-memory state but keeps the database. The secret must therefore be read back
        // from storage before results can carry its endpoint.
        takeSdkProcess(app)

        fire(app, "core")
        // Only results made after the restart are checked, and each must name the stub's /results
        // endpoint.
        assertEquals(setOf(backend.baseUrl() + "/results"), results().filter { it.id !in earlier }.map { it.dataEndpoint }.toSet())

        fire(app, "send_results")
        // Sending the results empties the store and shows up at the stub as a POST to /results.
        assertEquals(emptyList<Any>(), results())
        assertTrue(backend.requests().any { it.method == "POST" && it.path == "/results" })
    }
}
