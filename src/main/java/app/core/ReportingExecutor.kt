/*
 * Pools threads for tasks and reports each task's failure to reporter. With no core threads and a
 * SynchronousQueue, each task goes to an idle thread or a new one, and threads that stay idle for
 * 60 seconds end.
 */
package app.core

import app.common.crash.CrashReporter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ReportingExecutor(val reporter: CrashReporter) : ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue()) {

    override fun afterExecute(r: Runnable, t: Throwable?) {
        super.afterExecute(r, t)
        var convertedThrowable = t
        // Tasks run through submit() keep their exception inside the Future, so t is null here.
        // Calling get() on a finished Future rethrows it, and an ExecutionException is unwrapped
        // to its cause.
        if (convertedThrowable == null && r is Future<*>) {
            try {
                if (r.isDone) {
                    r.get()
                }
            } catch (ce: CancellationException) {
                convertedThrowable = ce
            } catch (ee: ExecutionException) {
                convertedThrowable = ee.cause
            } catch (ie: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (re: Exception) {
                convertedThrowable = re
            }
        }

        // A cancelled task is never reported.
        if (convertedThrowable != null && convertedThrowable !is CancellationException) {
            reporter.report(convertedThrowable)
        }
    }
}
