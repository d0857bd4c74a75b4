package app.speedtest.callback

/**
 * Called when a view animation started by CircleAnimator has ended.
 */
interface AnimationEndCallback {
    /**
     * Runs on the main thread, after the view has reached its target.
     */
    fun onAnimationEnd()
}
