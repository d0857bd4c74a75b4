/*
 * Wraps a native traceroute library behind StreamTester. init() loads the library and keeps the
 * handle returned by the native initialise(). start and stop pass that handle to native code, and
 * make no native call while it is still -1. The public callback methods are not called from this
 * class; each forwards its text to the listener when one is set.
 */
package com.raltatia.sdk.data.traceroute

import app.stream.StreamEventListener
import app.stream.StreamTester

class Traceroute : StreamTester {
    @JvmField
    var tracerouteInstance: Long = -1

    @JvmField
    var listener: StreamEventListener? = null

    /**
     * A missing library or a denied load makes init return false instead of throwing.
     */
    private fun loadLibrary(): Boolean = try {
            System.loadLibrary("traceroute")
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        } catch (e: SecurityException) {
            false
        }

    override fun init(): Boolean {
        if (loadLibrary()) {
            tracerouteInstance = initialise()

            return true
        }
        return false
    }

    /**
     * Callback and listener names differ here: for example, onError goes to onReset, onStop goes
     * to onError and onResult goes to onCompleted.
     */
    fun onEndpoint(endpoint: String) {
        listener?.onStopped(endpoint)
    }

    fun onEndpointResolved(ipAddress: String) {
        listener?.onProgress(ipAddress)
    }

    fun onError(logMessage: String) {
        listener?.onReset(logMessage)
    }

    fun onFinish(logMessage: String) {
        listener?.onPaused(logMessage)
    }

    fun onProgress(logMessage: String) {
        listener?.onStarted(logMessage)
    }

    fun onResult(jsonStringResult: String) {
        listener?.onCompleted(jsonStringResult)
    }

    fun onStart(logMessage: String) {
        listener?.onResumed(logMessage)
    }

    fun onStop(logMessage: String) {
        listener?.onError(logMessage)
    }

    override fun setListener(listener: StreamEventListener?) {
        this.listener = listener
    }

    override fun start(
        endpoint: String,
        ipAddress: String,
        forceUseIpAddress: Boolean,
        maxHops: Int,
        sendRequestNumberTimes: Int,
        minWaitResponseMs: Long,
        maxWaitResponseMs: Long,
        verbose: Boolean,
    ) {
        // Without a handle, the caller hears about it through onError, which reaches
        // listener.onReset.
        if (tracerouteInstance != -1L) {
            start(
                tracerouteInstance,
                endpoint,
                ipAddress,
                forceUseIpAddress,
                maxHops,
                sendRequestNumberTimes,
                minWaitResponseMs,
                maxWaitResponseMs,
                verbose
            )
        } else onError("Error library is not loaded")
    }

    override fun stop() {
        if (tracerouteInstance != -1L) stop(tracerouteInstance)
    }

    private external fun initialise(): Long

    private external fun start(
        tracerouteInstance: Long,
        endpoint: String,
        ipAddress: String,
        forceUseIpAddress: Boolean,
        maxHops: Int,
        sendRequestNumberTimes: Int,
        minWaitResponseMs: Long,
        maxWaitResponseMs: Long,
        verbose: Boolean,
    )

    private external fun stop(tracerouteInstance: Long)
}
