/*
 * Holds the two executors that CellInfoUpdaterFactory chooses between by updater method.
 */
package app.sdk.core.data.telephony

import app.sdk.core.common.executor.DirectExecutor
import java.util.concurrent.Executor

class ExecutorFactory constructor(
    val executor: Executor,
    val directExecutor: DirectExecutor,
)
