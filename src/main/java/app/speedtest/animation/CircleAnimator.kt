/*
 * Animates a view to absolute x and y coordinates with its property animator; moveView is
 * slideView with the shared interpolator and no end callback.
 */
package app.speedtest.animation

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import app.speedtest.callback.AnimationEndCallback

/**
 * Moves views to a position with a view property animation.
 */
class CircleAnimator(val context: Context) {

    /**
     * Used by moveView; slideView takes its own.
     */
    var interpolator: Interpolator = AccelerateDecelerateInterpolator()

    fun slideView(view: View, toX: Float, toY: Float, startDelay: Int, duration: Int,
                  end: AnimationEndCallback?, interpolator: Interpolator) {
        // The end action runs only when the animation completes, so a cancelled one never calls
        // end.
        view.animate()
            .x(toX)
            .y(toY)
            .setStartDelay(startDelay.toLong())
            .setDuration(duration.toLong())
            .setInterpolator(interpolator)
            .withEndAction { end?.onAnimationEnd() }
            .start()
    }

    fun moveView(view: View, toX: Float, toY: Float, startDelay: Int, duration: Int) {
        // The interpolator is read on each call, so changing it affects only later moves.
        slideView(view, toX, toY, startDelay, duration, null, interpolator)
    }
}
