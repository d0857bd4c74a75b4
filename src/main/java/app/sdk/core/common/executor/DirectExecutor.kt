package app.sdk.core.common.executor

import java.util.concurrent.Executor

/**
 * Runs each command on the calling thread.
 */
class DirectExecutor : Executor {
    /**
     * There is no queue and no thread, so an exception from the command reaches the caller of
     * execute.
     */
    override fun execute(command: Runnable) = command.run()
}
