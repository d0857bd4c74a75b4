/*
 * Runs once per ExecutionType name. Each case arranges state so that its condition is false, sends
 * a bundle of that type to TaskSdkService, and expects the condition to be true afterwards.
 * check() runs the arrange step while the when expression is being evaluated and returns the
 * condition uncalled. The arrangement therefore happens after takeSdkProcess and before the first
 * assertion.
 */
package com.raltatia.sdk.data.task

import android.os.Bundle
import app.core.ApplicationFlags
import app.scheduling.ExecutionType
import app.secrets.testSecret
import app.task.scheduler.TestTasks
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each execution type, sent to the service in a bundle, runs its command: what the command's name
 * says is false before and true after.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ExecutionTypeTest(private val type: String) {
    private val app = RuntimeEnvironment.getApplication()
    private val flags = ApplicationFlags
    /**
     * Saved before the SDK can install its own default handler, and restored after each run so it
     * does not carry into other tests.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(crashHandler)

    /**
     * `also` runs arrange immediately and hands back done without calling it.
     */
    private fun check(arrange: () -> Unit = {}, done: () -> Boolean) = done.also { arrange() }

    @Test
    fun reachesItsCommand() {
        // Resets the process state for every parameter, so no run sees state left by another
        // type's run.
        takeSdkProcess(app)
        val bundle = Bundle().apply { putString("EXECUTION_TYPE", type) }
        val task = TestTasks.task("probe")
        val done = when (type) {
            "INITIALIZE", "INITIALISE_SDK" -> check({ bundle.putString("API_KEY", testSecret()) }) { flags.started.get() }
            "START", "INITIALISE_TASKS", "RESCHEDULE_TASKS" -> check { flags.configRepository().hasConfig() }
            "ENABLE_TRACKING", "ENABLE_SDK" ->
                check({ flags.configRepository().setSdkEnabled(false) }) { flags.configRepository().isSdkEnabled() }
            "DISABLE_TRACKING", "DISABLE_SDK" -> check { !flags.configRepository().isSdkEnabled() }
            "ENABLE_COLLECTION" -> check({ bundle.putBoolean("CONSENT_GIVEN", true) }) { flags.privacy().isGdprConsentGiven }
            "SET_APP_VISIBILITY" -> check({ bundle.putBoolean("APP_VISIBLE", true) }) { flags.appVisibility().isAppVisible }
            "FACTORY_RESET" -> check({ flags.privacy().markGdprConsentGiven(true) }) { !flags.privacy().isGdprConsentGiven }
            "TERMINATE" -> check({
                // Registers a WIFI_ON trigger so that TERMINATE has a trigger to clear; the
                // registry starts non-empty.
                flags.triggerRegistry().update(flags.triggerFactory().createTriggers(listOf("WIFI_ON")), true)
            }) { flags.triggerRegistry().state().all().isEmpty() }
            "END", "STOP_MONITORING", "RESET_TASKS" ->
                check({ flags.taskRepository().markTaskStarted(task) }) { flags.taskRepository().getRunningTasks().isEmpty() }
            "SCHEDULE_TASK" -> check({
                // Consent is given and the task is stored so that SCHEDULE_TASK for this task name
                // can register triggers.
                flags.privacy().markGdprConsentGiven(true)
                flags.taskRepository().insertTask(task)
                bundle.putString("SCHEDULE_TASK_TYPE", task.name)
            }) { flags.triggerRegistry().state().all().isNotEmpty() }
            else -> throw AssertionError("no command for $type")
        }
        // Guards against a condition that is already true before the command is sent.
        assertFalse(done())

        send(app, bundle)

        assertTrue(done())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun types() = ExecutionType.values().map { arrayOf<Any>(it.name) }
    }
}
