/*
 * Uncaught-exception handler that reports the throwable through the held CrashReporter, then ends
 * the process with exit status 2.
 */
package e.c.b.e.crash

import android.os.Process

class CrashHandler(
    private val crashReporterHolder: CrashReporterHolder
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Process.myPid()

        crashReporterHolder.crashReporter.reportException(throwable)
        System.exit(2)
    }
}
