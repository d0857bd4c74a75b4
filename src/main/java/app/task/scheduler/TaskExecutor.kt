package app.task.scheduler

import app.measure.callback.Job
import app.measure.callback.JobListener
import app.measure.callback.JobResult
import app.scheduling.TaskAlarmScheduler
import app.sdk.core.NetworkTrafficRepository
import app.stats.TaskDataUsage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Runs a task's jobs one after the other on [executor], keeps each job's result in the task's
 * result repository and the run's data usage in its stats repository, and reports the run to the
 * task's schedulerListener. Jobs send their results to [dataEndpoint], the API secret's data
 * endpoint at the time the job starts. A task that is to run later gets an alarm instead. One run
 * per task name at a time.
 */
class TaskExecutor(
    private val executor: Executor,
    private val alarmScheduler: TaskAlarmScheduler,
    private val networkTrafficRepository: NetworkTrafficRepository,
    private val dataEndpoint: () -> String,
    private val jobTimeoutMillis: Long = 600_000L
) {
    /**
     * There is one Run per task name. A Run leaves this map through finish only when it is still
     * the entry for its name.
     */
    private val runs = ConcurrentHashMap<String, Run>()

    /**
     * A foreground run is one the app asked for: its results are passed on as they come.
     */
    fun start(task: Task, foreground: Boolean) {
        val run = Run(task, foreground)
        // A second start for the same name stops the earlier run. That run then reports nothing,
        // because its conditional remove in finish fails.
        runs.put(task.name, run)?.stop()
        if (task.requiresNetwork) {
            // The traffic flag is set before the run is handed to the executor.
            networkTrafficRepository.flag.set(true)
        }
        executor.execute(run)
    }

    fun enqueue(task: Task) {
        alarmScheduler.scheduleTask(task, false)
    }

    /**
     * Drops the task's alarm and stops its run, if one is going; the stopped run reports nothing
     * more, while the listener set on [task] hears that it was interrupted.
     */
    fun cancel(task: Task) {
        alarmScheduler.cancelTask(task)
        runs.remove(task.name)?.let {
            it.stop()
            task.schedulerListener?.onTaskInterrupted(task.name, task)
        }
    }

    /**
     * Forgets the task's run; the copy returned has no listener.
     */
    fun reset(task: Task): Task {
        runs.remove(task.name)?.stop()
        return task.copy()
    }

    private inner class Run(val task: Task, val foreground: Boolean) : Runnable {
        @Volatile
        private var stopped = false

        @Volatile
        private var current: Pair<Job, CountDownLatch>? = null

        @Volatile
        private var error = ""

        fun stop() {
            stopped = true
            // Counting down wakes the waiting runJob, so the loop sees stopped and returns without
            // reporting.
            current?.let { (job, done) ->
                job.cancel(task.id, task.name)
                done.countDown()
            }
        }

        override fun run() {
            val usage = task.taskNetworkStatsCollectorFactory.create(task.name, !foreground)
            usage.start()
            var lastResult: JobResult? = null
            for (job in task.jobs) {
                val result = runJob(job)
                // A stopped run returns silently; cancel reports the interruption itself.
                if (stopped) return
                if (result == null) {
                    if (finish(usage.stop())) {
                        task.schedulerListener?.onTaskFailed(task.name, job.jobName, task, error)
                    }
                    return
                }
                lastResult = result
                task.schedulerListener?.onJobComplete(task.name, job.jobName, result, foreground)
            }
            // False means a start, cancel or reset took this name over, so neither success nor
            // failure is reported.
            if (!finish(usage.stop())) return
            if (lastResult != null) {
                task.schedulerListener?.onTaskSuccess(task.name, task, lastResult)
            } else {
                // A task with no jobs counts as failed, not succeeded.
                task.schedulerListener?.onTaskFailed(task.name, "", task, "Task has no jobs")
            }
        }

        /**
         * Ends the run unless it was stopped meanwhile; true when this run was still the task's.
         */
        private fun finish(dataUsage: TaskDataUsage): Boolean {
            if (!runs.remove(task.name, this)) return false
            task.taskStatsRepository.recordUsage(dataUsage)
            return true
        }

        /**
         * Runs the job until it finishes with its results, each stored and passed on as it comes
         * and the last returned, or fails, when [error] says why and null is returned. A job that
         * finishes before its result ends with that result. Progress is passed on as it comes.
         */
        private fun runJob(job: Job): JobResult? {
            val done = CountDownLatch(1)
            var finalResult: JobResult? = null
            var finished = false
            // This default is left in place when the latch is opened by stop.
            error = "Job stopped"
            job.setTask(task)
            job.setListener(object : JobListener {
                override fun onResult(jobName: String, result: JobResult) {
                    // Results that arrive after the latch has opened are neither stored nor passed
                    // on.
                    if (stopped || done.count == 0L) return
                    task.jobResultRepository.insertResult(result)
                    task.schedulerListener?.onTaskResult(task.name, jobName, result, foreground)
                    finalResult = result
                    // The latch opens once both a result and onFinish have arrived, in either
                    // order. onFinish without any result waits for an error or the timeout.
                    if (finished) done.countDown()
                }

                override fun onFinish(jobName: String) {
                    finished = true
                    if (finalResult != null) done.countDown()
                }

                override fun onProgress(jobName: String, result: JobResult) {
                    if (!stopped) task.schedulerListener?.onTaskResult(task.name, jobName, result, foreground)
                }

                override fun onError(jobName: String, error: String) {
                    if (done.count == 0L) return
                    this@Run.error = error
                    done.countDown()
                }
            })
            current = job to done
            // stop may have run before current was set and then found nothing to cancel. This
            // check catches that case.
            if (stopped) return null
            try {
                job.execute(task.id, task.name, dataEndpoint(), false)
                if (!done.await(jobTimeoutMillis, TimeUnit.MILLISECONDS)) {
                    // A job that sent a result but never finished still returns that result after
                    // the timeout, by default 600000 ms. The timeout error is then not reported.
                    job.onTimeout(task.id, task.name)
                    error = "Job timed out"
                }
            } catch (e: Exception) {
                error = e.toString()
            } finally {
                current = null
                // Opening the latch here makes later callbacks from this job ignored.
                done.countDown()
            }
            return finalResult
        }
    }
}
