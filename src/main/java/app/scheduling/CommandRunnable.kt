package app.scheduling

import app.sdk.command.SdkCommand

/**
 * Runs a command, then tells its handler the command is done.
 */
class CommandRunnable<P : CommandHandler.CommandParameters>(
    private val handler: CommandHandler<P>,
    private val command: SdkCommand,
    private val params: P
) : Runnable {
    override fun run() {
        // The handler is told in finally even when the command throws; the exception still
        // propagates afterwards.
        try {
            command.run()
        } finally {
            handler.handleCommand(params)
        }
    }
}
