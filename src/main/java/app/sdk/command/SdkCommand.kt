package app.sdk.command

/**
 * One command of the SDK service, run on the service locator's executor.
 */
interface SdkCommand : Runnable
