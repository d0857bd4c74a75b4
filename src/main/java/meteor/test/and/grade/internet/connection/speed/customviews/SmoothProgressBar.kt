package meteor.test.and.grade.internet.connection.speed.customviews

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A horizontal progress bar whose colour changes smoothly.
 */
class SmoothProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyleAttr) {

    private var colorAnimationDuration = 300
    private var colorAnimator: ValueAnimator? = null

    var color: Int = Color.WHITE
        set(v) {
            field = v
            progressTintList = ColorStateList.valueOf(v)
            indeterminateTintList = ColorStateList.valueOf(v)
        }

    fun setColorChangeAnimationDuration(durationMs: Int) {
        colorAnimationDuration = durationMs
    }

    fun changeColor(newColor: Int) {
        colorAnimator?.cancel()
        if (newColor == color) return
        colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), color, newColor).apply {
            duration = colorAnimationDuration.toLong()
            addUpdateListener { color = it.animatedValue as Int }
            start()
        }
    }

    /**
     * Ends the colour fade and leaves the bar determinate at its current progress.
     */
    fun stop() {
        colorAnimator?.end()
        colorAnimator = null
        isIndeterminate = false
    }
}
